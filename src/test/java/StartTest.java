import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void startPassesTheCheckAndReachesTheMainMenu() {
		Emulator.waitState(0);
		Emulator.press(-6);
		Emulator.waitState(2);
		assertEquals(Boolean.TRUE, Emulator.get("GMidlet", "valid"));
	}
}
