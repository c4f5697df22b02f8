/**
 * Holds patient positions with counts and hospital positions with timers, and moves one target
 * cursor between them. hospitalMode picks whether getTargetX, getTargetY and getCount read the
 * current patient or the current hospital, while advancePatient and advanceHospital move the
 * indexes and switch modes. Slots are filled with setPatient and setHospital after construction
 * and can be shuffled. isLastTarget reports hospital mode reached with no patient count left from
 * the current index onward.
 */
public final class Route
{
	int hospitalMode = 0; // 0 - looking for patients, 1 - looking for hospital
	int[] hospitalX, hospitalY; // hospital map position
	int[] hospitalTimers; // response timers
	int[] patientX, patientY; // patient map position
	int[] patientCounts; // patients left at each position
	int patientIndex = 0; // current patient
    int hospitalIndex = 0; // current hospital
	boolean dirty = false; // subject to rebuild

	// initialization and data clear
	Route(int numOfHospitals, int numOfPatients)
	{
		init(numOfHospitals, numOfPatients);
	}

	// set all definitions
	final void setHospital(int x, int y, int hospital)
	{
		if(hospital < 0 || hospital >= hospitalX.length)
			return;

		hospitalX[hospital] = x;
		hospitalY[hospital] = y;
		// A hospital's timer starts at 1000 and is counted down by decrementHospitalTimer.
		hospitalTimers[hospital] = 1000;
	}

	final void setPatient(int x, int y, int patient)
	{
		if(patient < 0 || patient >= patientX.length)
			return;

		patientX[patient] = x;
		patientY[patient] = y;
		patientCounts[patient] = 1;
	}

	/**
	 * Two passes swap each patient slot with a random slot, moving x, y and count together so each
	 * record stays whole; a draw equal to i is bumped to the next slot. Hospitals keep their
	 * order.
	 */
	final void shuffle()
	{
		for(int i, num, temp, j = 0; j < 2; ++j)
			for(i = 0; i < patientX.length; ++i)
			{
				num = Math.abs(RandomSource.random.nextInt() % patientX.length);

				if(i == num)
					num = (num + 1) % patientX.length;

				temp = patientX[i];
				patientX[i] = patientX[num];
				patientX[num] = temp;
				temp = patientY[i];
				patientY[i] = patientY[num];
				patientY[num] = temp;
				temp = patientCounts[i];
				patientCounts[i] = patientCounts[num];
				patientCounts[num] = temp;
			}
	}

	private void init(int numOfHospitals, int numOfPatients)
	{
		reset();
		hospitalX = new int[numOfHospitals];
		hospitalY = new int[numOfHospitals];
		hospitalTimers = new int[numOfHospitals];
		patientX = new int[numOfPatients];
		patientY = new int[numOfPatients];
		patientCounts = new int[numOfPatients];
		patientIndex = 0;
        hospitalIndex = 0;

		for(int i = 0; i < numOfHospitals; ++i)
			hospitalTimers[i] = 0;

		for(int i = 0; i < numOfPatients; ++i)
			patientCounts[i] = 0;
	}

	private void reset()
	{
		dirty = false;
		hospitalX = hospitalY = hospitalTimers = patientX = patientY = patientCounts = null;
	}

	// get current coordinates and count
	final int getTargetX()
	{
		return hospitalMode == 0 ? patientX[patientIndex] : hospitalX[hospitalIndex];
	}

	final int getTargetY()
	{
		return hospitalMode == 0 ? patientY[patientIndex] : hospitalY[hospitalIndex];
	}

	final void decrementPatientCount()
	{
		if(patientCounts[patientIndex] > 0)
			--patientCounts[patientIndex];
	}

	final void decrementHospitalTimer()
	{
		if(hospitalTimers[hospitalIndex] > 0)
			--hospitalTimers[hospitalIndex];
	}

	final int getCount()
	{
		return hospitalMode == 0 ? patientCounts[patientIndex] : hospitalTimers[hospitalIndex];
	}

	final int getTotalCount()
	{
		int total = 0;

		// Sums the current patient and every later slot; earlier slots count as done.
		for(int i = patientIndex; i < patientCounts.length; ++i)
			total += patientCounts[i];

		return total;
	}

	// set current patient from the number of remaining ones; none, or too many, gives the first
	final void setIndex(int index)
	{
		// With five slots, setIndex(2) sets patientIndex to 3, leaving slots 3 and 4; 0 or 6 gives
		// slot 0.
		if(index <= 0 || index > patientCounts.length)
			patientIndex = 0;
		else
			patientIndex = patientCounts.length - index;
	}

	// advance to next target
	final void advancePatient()
	{
		// In patient mode this moves to the next patient but stays on the last; in hospital mode
		// it returns to patient mode and steps the hospital cyclically, leaving patientIndex
		// alone.
		if(hospitalMode == 0)
			if(patientIndex + 1 < patientX.length)
				++patientIndex;
			else;
		else
		{
			hospitalMode = 0;

			if(hospitalIndex + 1 < hospitalX.length)
				++hospitalIndex;
			else
				hospitalIndex = 0;
		}

		System.out.println(" nextPatient " + patientIndex);
	}

	final void advanceHospital()
	{
		// Switching from patient to hospital mode also moves past the current patient, so the next
		// patient is already selected when advancePatient returns to patient mode.
		if(hospitalMode == 1)
			if(hospitalIndex + 1 < hospitalX.length)
				++hospitalIndex;
			else
				hospitalIndex = 0;
		else
		{
			hospitalMode = 1;

			if(patientIndex + 1 < patientX.length)
				++patientIndex;
		}

		System.out.println(" nextHospital " + hospitalIndex);
	}

	final boolean isLastTarget()
	{
		System.out.println(">>> lastTarget =" + (hospitalMode == 1 && getTotalCount() <= 0));
		// The run is finished once a hospital is served and no patient is left waiting.
		return hospitalMode == 1 && getTotalCount() <= 0;
	}
}
