/*
 * Builds one feature from a block of intensities and, on construction, finds its apex and measures
 * its area. The block's rows run from rowStart up to rowEnd and its columns are scans from
 * startIndex up to endIndex. The main constructor stores the bounds, derives mz and then calls
 * measurePeak. measurePeak pads and smooths the block with gaussianSmooth, takes the smoothed
 * maximum as the apex, and integrates either row 0 or the per-scan row sums against scan times.
 * toBytes and the byte-array constructor convert to and from CvParam.FeatureProto, and equals and
 * compareTo both go through compareByQuality.
 */
package unnamed;

import com.google.common.collect.ComparisonChain;

import welvivan.WelviVan;

public class Feature implements Comparable {

    /**
     * Weights of a 3x3 smoothing kernel, largest in the centre. They add up to about 1 (4 ×
     * 0.07511361 + 4 × 0.1238414 + 0.20418 ≈ 1.0), so smoothing keeps the overall intensity level.
     */
    private static final double[][] kernel =
		{
			{0.07511361, 0.1238414, 0.07511361},
			{0.12384140, 0.2041800, 0.12384140},
			{0.07511361, 0.1238414, 0.07511361}
	    };

	/**
	 * Indexed as [row - rowStart][scan index - startIndex]. measurePeak assumes it holds rowEnd -
	 * rowStart rows of endIndex - startIndex columns each.
	 */
	public final float[][] intensities;
	public final int startIndex;
	/**
	 * Exclusive bound: the last scan used is endIndex - 1, which is also where endTime is read.
	 */
	public final int endIndex;
	/**
	 * startTime and endTime are the retention times in milliseconds of the first and last scans of
	 * the block.
	 */
	public final int startTime;
	public final int endTime;
	public final int rowStart;
	public final int rowEnd;
	public final float ppm;
	public final float mass;
	public final float tolerance;
	public final int charge;
	public final byte scanLevel;
	public final byte flag;
	/**
	 * mass shifted by ppm parts per million, computed the same way in all three constructors. For
	 * mass 1000 and ppm 10, mz = (10 × 1e-6 + 1) × 1000 = 1000.01.
	 */
	public final float mz;
	
	//Peak information
	public float score = -1;
	/**
	 * A value of -1 in peakRow, peakCol and score means not yet measured. measurePeak sets peakRow
	 * as an absolute row and peakCol as an absolute index into the scans array.
	 */
	public int peakRow = -1;
	public int peakCol = -1;
	public int peakScan;
	public int peakTime = 0;
	public short peakNumber = 0;
	public float area = 0;
	public byte quality = 0;
	/**
	 * baseArea, mainArea and tailArea are only copied from another feature or read from bytes
	 * here. The baseArea inside measurePeak is a local variable that shadows this field.
	 */
	public float baseArea = 0;
	public float leftEdge = 0;
	public float mainArea = 0;
	public float rightSlope = 0;
	public float tailArea = 0;
	public float noise = 0;
	public float height = 0;
	public int rank;

	public final int featureId;

	//Model information
	public byte ionMode = 2;
	/**
	 * These model defaults (ionMode 2, offsets 0 and 1, scales 1) stay unless the serialized data
	 * carries a model. toBytes writes the model only when flag is 1, so a round trip with any
	 * other flag brings back these defaults.
	 */
	public double offsetA = 0;
	public double scaleA = 1;
	public double offsetB = 1;
	public double scaleB = 1;

	//Identification information
	public String sequence = null;
	/**
	 * Each identification slot (plain, alt, third) starts with a null sequence, -1 scores and NaN
	 * purity. toBytes writes a slot only when its sequence is non-null, and the byte constructor
	 * leaves these defaults when the message lacks that slot.
	 */
	public float sequenceScore = -1;
	public float massError = 0;
	public float retentionError = -1;
	public int matchCount = -1;
	public float deltaScore = -1;
	public short fragmentTol = -1;
	public byte fragmentCount = -1;
	public float purity = Float.NaN;
	public String altSequence = null;
	public float altScore = -1;
	public float altMassError = 0;
	public float altRetentionError = -1;
	public int altMatchCount = -1;
	public float altDeltaScore = -1;
	public short altFragmentTol = -1;
	public byte altFragmentCount = -1;
	public float altPurity = Float.NaN;
	public String thirdSequence = null;
	public float thirdScore = -1;
	public float thirdMassError = 0;
	public float thirdRetentionError = -1;
	public int thirdMatchCount = -1;
	public float thirdDeltaScore = -1;
	public short thirdFragmentTol = -1;
	public byte thirdFragmentCount = -1;
	public float thirdPurity = Float.NaN;

	/**
	 * referenceIndex is the scan the apex is checked against in measurePeak. scans[startIndex] and
	 * scans[endIndex - 1] must exist. measurePeak runs last because it reads every field assigned
	 * above.
	 */
	public Feature(float[][] intensities, ScanData[] scans, float mass, float ppm, int referenceIndex,
				   int startIndex, int endIndex, int rowStart, int rowEnd, float tolerance,
				   int charge, byte scanLevel, byte flag, int rank, int currentPageID, int deltaRT) {
		this.intensities = intensities;
		this.mass = mass;
		this.ppm = ppm;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.startTime = scans[startIndex].rtMillis;
		this.endTime = scans[endIndex - 1].rtMillis;
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;
		this.tolerance = tolerance;
		this.charge = charge;
		this.scanLevel = scanLevel;
		this.flag = flag;
		this.rank = rank;
		this.featureId = currentPageID;
		this.mz = (float)((ppm * 1E-6 + 1) * mass);
		measurePeak(scans, referenceIndex, deltaRT);
	}

	/**
	 * Deep-copies the intensity block row by row, taking every row's width from row 0, so the copy
	 * shares no intensity arrays with the source. Peak values are copied rather than remeasured,
	 * and mz is recomputed from the already copied mass and ppm.
	 */
	public Feature(Feature another) {
		this.intensities = new float[another.intensities.length][another.intensities[0].length];
		for (int i = 0; i < this.intensities.length; ++i)
			System.arraycopy(another.intensities[i], 0, this.intensities[i], 0, this.intensities[0].length);
		this.startIndex = another.startIndex;
		this.endIndex = another.endIndex;
		this.startTime = another.startTime;
		this.endTime = another.endTime;
		this.rowStart = another.rowStart;
		this.rowEnd = another.rowEnd;
		this.ppm = another.ppm;
		this.mass = another.mass;
		this.tolerance = another.tolerance;
		this.charge = another.charge;
		this.scanLevel = another.scanLevel;
		this.flag = another.flag;
		this.mz = (float)((ppm * 1E-6 + 1) * mass);
		this.score = another.score;
		this.peakRow = another.peakRow;
		this.peakCol = another.peakCol;
		this.peakScan = another.peakScan;
		this.peakTime = another.peakTime;
		this.peakNumber = another.peakNumber;
		this.area = another.area;
		this.quality = another.quality;
		this.baseArea = another.baseArea;
		this.leftEdge = another.leftEdge;
		this.mainArea = another.mainArea;
		this.rightSlope = another.rightSlope;
		this.tailArea = another.tailArea;
		this.noise = another.noise;
		this.height = another.height;
		this.rank = another.rank;
		this.featureId = another.featureId;
		this.ionMode = another.ionMode;
		this.offsetA = another.offsetA;
		this.scaleA = another.scaleA;
		this.offsetB = another.offsetB;
		this.scaleB = another.scaleB;
		this.sequence = another.sequence;
		this.sequenceScore = another.sequenceScore;
		this.massError = another.massError;
		this.retentionError = another.retentionError;
		this.matchCount = another.matchCount;
		this.deltaScore = another.deltaScore;
		this.fragmentTol = another.fragmentTol;
		this.fragmentCount = another.fragmentCount;
		this.purity = another.purity;
		this.altSequence = another.altSequence;
		this.altScore = another.altScore;
		this.altMassError = another.altMassError;
		this.altRetentionError = another.altRetentionError;
		this.altMatchCount = another.altMatchCount;
		this.altDeltaScore = another.altDeltaScore;
		this.altFragmentTol = another.altFragmentTol;
		this.altFragmentCount = another.altFragmentCount;
		this.altPurity = another.altPurity;
		this.thirdSequence = another.thirdSequence;
		this.thirdScore = another.thirdScore;
		this.thirdMassError = another.thirdMassError;
		this.thirdRetentionError = another.thirdRetentionError;
		this.thirdMatchCount = another.thirdMatchCount;
		this.thirdDeltaScore = another.thirdDeltaScore;
		this.thirdFragmentTol = another.thirdFragmentTol;
		this.thirdFragmentCount = another.thirdFragmentCount;
		this.thirdPurity = another.thirdPurity;
	}

	/**
	 * SneakyThrows lets a protobuf parse failure escape as an unchecked exception without a throws
	 * clause.
	 */
	@lombok.SneakyThrows
	public Feature(byte[] raw) {
	    CvParam.FeatureProto featureProto = CvParam.FeatureProto.parseFrom(raw);
	    CvParam.ProfileProto profileProto = featureProto.getProfile();
	    int rows = profileProto.getRows();
	    int cols = profileProto.getCols();

	    // The flat value list is read row-major, value i × cols + j, which is the same order
	    // toBytes writes.
	    this.intensities = new float[rows][cols];
	    for (int i = 0; i < rows; ++i)
	        for (int j = 0; j < cols; ++j)
	            this.intensities[i][j] = profileProto.getValue(i * cols + j);
	    this.startIndex = featureProto.getStartIndex();
	    this.endIndex = featureProto.getEndIndex();
	    this.startTime = featureProto.getStartTime();
	    this.endTime = featureProto.getEndTime();
	    this.rowStart = featureProto.getRowStart();
	    this.rowEnd = featureProto.getRowEnd();
	    this.ppm = featureProto.getPpm();
	    this.mass = featureProto.getMass();
	    this.tolerance = featureProto.getTolerance();
	    this.charge = featureProto.getCharge();
	    // These narrowing casts keep only the low bits, so a stored value outside the byte or
	    // short range comes back wrapped.
	    this.scanLevel = (byte)featureProto.getScanLevel();
	    this.flag = (byte)featureProto.getFlag();
	    this.mz = (float)((ppm * 1E-6 + 1) * mass);
	    this.score = featureProto.getScore();
	    this.peakRow = featureProto.getPeakRow();
	    this.peakCol = featureProto.getPeakCol();
	    this.peakScan = featureProto.getPeakScan();
	    this.peakTime = featureProto.getPeakTime();
	    this.peakNumber = (short)featureProto.getPeakNumber();
	    this.area = featureProto.getArea();
	    this.quality = (byte)featureProto.getQuality();
	    this.baseArea = featureProto.getBaseArea();
	    this.leftEdge = featureProto.getLeftEdge();
	    this.mainArea = featureProto.getMainArea();
	    this.rightSlope = featureProto.getRightSlope();
	    this.tailArea = featureProto.getTailArea();
	    this.noise = featureProto.getNoise();
	    this.height = featureProto.getHeight();
	    this.rank = featureProto.getRank();
	    this.featureId = featureProto.getFeatureId();

	    // When the model or an identification message is absent, the field defaults declared above
	    // remain.
	    if (featureProto.hasModel()) {
            CvParam.ModelProto modelProto = featureProto.getModel();
            this.ionMode = (byte)modelProto.getIonMode();
            this.offsetA = modelProto.getOffsetA();
            this.scaleA = modelProto.getScaleA();
            this.offsetB = modelProto.getOffsetB();
            this.scaleB = modelProto.getScaleB();
        }

		if (featureProto.hasIdent()) {
			CvParam.IdentProto identProto = featureProto.getIdent();
			this.sequence = identProto.getSequence();
			this.sequenceScore = identProto.getSequenceScore();
			this.massError = identProto.getMassError();
			this.retentionError = identProto.getRetentionError();
			this.matchCount = identProto.getMatchCount();
			this.deltaScore = identProto.getDeltaScore();
			this.fragmentTol = (short)identProto.getFragmentTol();
			this.fragmentCount = (byte)identProto.getFragmentCount();
			this.purity = identProto.getPurity();
		}

		if (featureProto.hasAltIdent()) {
			CvParam.IdentProto identProto = featureProto.getAltIdent();
			this.altSequence = identProto.getSequence();
			this.altScore = identProto.getSequenceScore();
			this.altMassError = identProto.getMassError();
			this.altRetentionError = identProto.getRetentionError();
			this.altMatchCount = identProto.getMatchCount();
			this.altDeltaScore = identProto.getDeltaScore();
			this.altFragmentTol = (short)identProto.getFragmentTol();
			this.altFragmentCount = (byte)identProto.getFragmentCount();
			this.altPurity = identProto.getPurity();
		}

		if (featureProto.hasThirdIdent()) {
			CvParam.IdentProto identProto = featureProto.getThirdIdent();
			this.thirdSequence = identProto.getSequence();
			this.thirdScore = identProto.getSequenceScore();
			this.thirdMassError = identProto.getMassError();
			this.thirdRetentionError = identProto.getRetentionError();
			this.thirdMatchCount = identProto.getMatchCount();
			this.thirdDeltaScore = identProto.getDeltaScore();
			this.thirdFragmentTol = (short)identProto.getFragmentTol();
			this.thirdFragmentCount = (byte)identProto.getFragmentCount();
			this.thirdPurity = identProto.getPurity();
		}
	}

	/**
	 * Needs at least one intensity row, because the column count is taken from intensities[0].
	 */
	public byte[] toBytes() {
	    CvParam.ProfileProto.Builder profileBuilder = CvParam.ProfileProto.newBuilder();
	    profileBuilder.setRows(intensities.length);
	    profileBuilder.setCols(intensities[0].length);
	    for (float[] row : intensities)
	        for (float value : row)
	            profileBuilder.addValue(value);

	    CvParam.ModelProto.Builder modelBuilder = null;
	    // The model is written only for flag 1, whatever the model fields hold.
	    if (flag == 1) {
			modelBuilder = CvParam.ModelProto.newBuilder();
			modelBuilder.setIonMode(ionMode);
			modelBuilder.setOffsetA(offsetA);
			modelBuilder.setScaleA(scaleA);
			modelBuilder.setOffsetB(offsetB);
			modelBuilder.setScaleB(scaleB);
		}

		CvParam.IdentProto.Builder identBuilder = null;
		if (sequence != null) {
			identBuilder = CvParam.IdentProto.newBuilder();
			identBuilder.setSequence(sequence);
			identBuilder.setSequenceScore(sequenceScore);
			identBuilder.setMassError(massError);
			identBuilder.setRetentionError(retentionError);
			identBuilder.setMatchCount(matchCount);
			identBuilder.setDeltaScore(deltaScore);
			identBuilder.setFragmentTol(fragmentTol);
			identBuilder.setFragmentCount(fragmentCount);
			identBuilder.setPurity(purity);
		}

		CvParam.IdentProto.Builder altIdentBuilder = null;
		if (altSequence != null) {
			altIdentBuilder = CvParam.IdentProto.newBuilder();
			altIdentBuilder.setSequence(altSequence);
			altIdentBuilder.setSequenceScore(altScore);
			altIdentBuilder.setMassError(altMassError);
			altIdentBuilder.setRetentionError(altRetentionError);
			altIdentBuilder.setMatchCount(altMatchCount);
			altIdentBuilder.setDeltaScore(altDeltaScore);
			altIdentBuilder.setFragmentTol(altFragmentTol);
			altIdentBuilder.setFragmentCount(altFragmentCount);
			altIdentBuilder.setPurity(altPurity);
		}

		CvParam.IdentProto.Builder thirdIdentBuilder = null;
		if (thirdSequence != null) {
			thirdIdentBuilder = CvParam.IdentProto.newBuilder();
			thirdIdentBuilder.setSequence(thirdSequence);
			thirdIdentBuilder.setSequenceScore(thirdScore);
			thirdIdentBuilder.setMassError(thirdMassError);
			thirdIdentBuilder.setRetentionError(thirdRetentionError);
			thirdIdentBuilder.setMatchCount(thirdMatchCount);
			thirdIdentBuilder.setDeltaScore(thirdDeltaScore);
			thirdIdentBuilder.setFragmentTol(thirdFragmentTol);
			thirdIdentBuilder.setFragmentCount(thirdFragmentCount);
			thirdIdentBuilder.setPurity(thirdPurity);
		}

        CvParam.FeatureProto.Builder builder = CvParam.FeatureProto.newBuilder();
        builder.setProfile(profileBuilder.build());
        builder.setStartIndex(startIndex);
        builder.setEndIndex(endIndex);
        builder.setStartTime(startTime);
        builder.setEndTime(endTime);
        builder.setRowStart(rowStart);
        builder.setRowEnd(rowEnd);
        builder.setPpm(ppm);
        builder.setMass(mass);
        builder.setTolerance(tolerance);
        builder.setCharge(charge);
        builder.setScanLevel(scanLevel);
        builder.setFlag(flag);
        builder.setScore(score);
        builder.setPeakRow(peakRow);
        builder.setPeakCol(peakCol);
        builder.setPeakScan(peakScan);
        builder.setPeakTime(peakTime);
        builder.setPeakNumber(peakNumber);
        builder.setArea(area);
        builder.setQuality(quality);
        builder.setBaseArea(baseArea);
        builder.setLeftEdge(leftEdge);
        builder.setMainArea(mainArea);
        builder.setRightSlope(rightSlope);
        builder.setTailArea(tailArea);
        builder.setNoise(noise);
        builder.setHeight(height);
        builder.setRank(rank);
        builder.setFeatureId(featureId);

        if (modelBuilder != null)
			builder.setModel(modelBuilder.build());
        if (identBuilder != null)
			builder.setIdent(identBuilder.build());
		if (altIdentBuilder != null)
			builder.setAltIdent(altIdentBuilder.build());
		if (thirdIdentBuilder != null)
			builder.setThirdIdent(thirdIdentBuilder.build());

        return builder.build().toByteArray();
    }

    /**
     * Two features are equal exactly when compareByQuality returns 0, so score, area and
     * identification fields play no part.
     */
    @Override
	public boolean equals(Object other) {
		if (other instanceof Feature) {
			Feature another = (Feature)other;
			return compareByQuality(another) == 0;
		}
		
		return false;
	}

	@Override
	public String toString() {
		return featureId + "-" + mz + "-" + scanLevel + "-" + score + "-" + peakScan + "-" + charge + "-" + area;
	}

	/**
	 * Sorts ascending by mz, then peakRow, peakScan, charge, scanLevel and featureId. The first
	 * differing key decides the result.
	 */
	public int compareByQuality(Feature another) {
		return ComparisonChain.start()
			.compare(this.mz, another.mz)
			.compare(this.peakRow, another.peakRow)
			.compare(this.peakScan, another.peakScan)
			.compare(this.charge, another.charge)
			.compare(this.scanLevel, another.scanLevel)
			.compare(this.featureId, another.featureId)
			.result();
	}

	/**
	 * Hashes the toString text, which also includes score and area, so the hash changes if those
	 * fields are changed after insertion into a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}

	/**
	 * Valid-only convolution: output cell (r - 1, c - 1) is the weighted sum of the 3x3
	 * neighbourhood around input (r, c), so the result is two rows and two columns smaller (a 5x7
	 * input gives 3x5). Fewer than 3 rows or columns throws RuntimeException, and every row is
	 * assumed as wide as row 0.
	 */
	public static float[][] gaussianSmooth(float[][] profile) {
		if (profile.length < 3)
			throw new RuntimeException(String.format("Row number (= %d) should be larger than 2.", profile.length));
		if (profile[0].length < 3)
			throw new RuntimeException(String.format("Column number (= %d) should be larger than 2.", profile[0].length));
		
		float[][] newProfile = new float[profile.length - 2][profile[0].length - 2];
		for (int row = 1; row < profile.length - 1; row++)
        	for (int col = 1; col < profile[0].length - 1; col++) {
                double temp = 0;

                for (int krow = 0; krow < kernel.length; krow++)
                    for (int kcol = 0; kcol < kernel.length; kcol++)
                        temp += profile[row - 1 + krow][col - 1 + kcol] * kernel[krow][kcol];
                newProfile[row - 1][col - 1] = (float)temp;
            }
		
		return newProfile;
	}

	/**
	 * The startIndex parameter is the reference scan index passed in as referenceIndex and shadows
	 * the field. this.startIndex is the block's first scan.
	 */
	private void measurePeak(ScanData[] scans, int startIndex, int deltaRT) {
		// Padding with one zero cell on every side makes the smoothed result exactly the size of
		// intensities. Smoothed cell (row, col) therefore maps straight back to
		// intensities[row][col].
		float[][] extendedProfile = new float[this.rowEnd - this.rowStart + 2][this.endIndex - this.startIndex + 2];
		for (int row = 0; row < this.rowEnd - this.rowStart; row++)
			System.arraycopy(this.intensities[row], 0, extendedProfile[row + 1], 1, this.intensities[row].length);
		float[][] smoothProfile = Feature.gaussianSmooth(extendedProfile);

		// Strict > means the first maximum in row-major order wins ties. Starting from -1 ensures
		// that even an all-zero block picks cell (0, 0). score is set from the apex row through
		// Utils.decodeIonMobility each time the apex moves.
		float max = -1;
		for (int row = 0; row < smoothProfile.length; row++)
			for (int col = 0; col < smoothProfile[0].length; col++)
				if (smoothProfile[row][col] > max) {
					max = smoothProfile[row][col];
					this.peakRow = row + this.rowStart;
					this.score = Utils.decodeIonMobility(this.peakRow);
					this.peakCol = col + this.startIndex;
				}

		// The apex time and scan number come from the scans array at the absolute apex column.
		this.peakTime = scans[this.peakCol].rtMillis;
		this.peakScan = scans[this.peakCol].scanNumber;

		// If the apex lies more than deltaRT ms from the reference scan's time, the feature keeps
		// area, peakNumber and height at 0. For example, an apex at 60000 ms with a reference at
		// 58000 ms and deltaRT 1500 gives 2000 > 1500, so measurement stops.
		if (Math.abs(this.peakTime - scans[startIndex].rtMillis) > deltaRT) {
			this.peakNumber = 0;
			this.area = 0;
			return;
		}

		// With WelviVan.noIonMobility set, only row 0 is measured; otherwise all rows are summed
		// per scan below.
		if (WelviVan.noIonMobility) {
			//Calculate peak number
			for (int i = 0; i < this.intensities[0].length - 1; i++) {
				// peakNumber comes from IonIndex.countPositive on row 0. The area step adds one
				// trapezoid per pair of neighbouring scans: the mean intensity times the time gap
				// in seconds (ms × 0.001), so 10 and 20 over 2000 ms add 30. A one-column block
				// never enters this loop and leaves peakNumber and area at 0.
				this.peakNumber = IonIndex.countPositive(this.intensities[0]);

				//Measure integrated peak area
				this.area += (this.intensities[0][i] + this.intensities[0][i + 1]) * 0.5 * (double)(scans[this.startIndex + i + 1].rtMillis - scans[this.startIndex + i].rtMillis) * 0.001;
			}

			// The baseline is the lower end intensity. The profile clipped at that baseline is
			// integrated the same way and subtracted, with a floor of 0. For [2, 10, 4] at 1 s
			// spacing: area 6 + 7 = 13, baseline 2, baseArea 2 + 2 = 4, result 9.
			float baseArea = 0;
			float baseline = Math.min(this.intensities[0][0], this.intensities[0][this.intensities[0].length - 1]);

			for (int i = 0; i < this.intensities[0].length - 1; i++)
				baseArea += (Math.min(baseline, this.intensities[0][i]) + Math.min(baseline, this.intensities[0][i + 1])) * 0.5 * (double)(scans[this.startIndex + i + 1].rtMillis - scans[this.startIndex + i].rtMillis) * 0.001;
			this.area = Math.max(0, this.area - baseArea);
			// The apex height is the intensity at the apex scan.
			this.height = this.intensities[0][this.peakCol - this.startIndex];
		}
		else {
			// Collapses the block into one profile over scans by summing every row in each column;
			// column values 3, 5 and 0 give 8.
			float[] rtProfile = new float[this.intensities[0].length];
			for (int col = 0; col < this.intensities[0].length; col++) {
				float sum = 0;

				for (float[] intensity : this.intensities)
					sum += intensity[col];

				rtProfile[col] = sum;
			}

			// findRange receives the reference scan's offset within the block and the bounds 0 to
			// the profile length. The code below reads elutionTime[1] as the first column of the
			// range and elutionTime[2] as one past its last column.
			int[] elutionTime = IonIndex.findRange(rtProfile, startIndex - this.startIndex, 0, rtProfile.length, 5);

			// Leaves area 0 when no range is found, when the range spans fewer than
			// WelviVan.minScans scans, or when it does not contain the reference scan.
			if (elutionTime == null || elutionTime[0] < 0 || elutionTime[2] - elutionTime[1] <= WelviVan.minScans - 1 || elutionTime[1] > startIndex - this.startIndex || elutionTime[2] - 1 < startIndex - this.startIndex)
				return;

			// Unlike the row-0 branch, area here is integrated only across the elution range found
			// above, using the same trapezoid rule.
			this.peakNumber = IonIndex.countPositive(rtProfile);

			//Measure integrated peak area
			this.area = 0;
			for (int i = elutionTime[1]; i < elutionTime[2] - 1; i++)
				this.area += (rtProfile[i] + rtProfile[i + 1]) * 0.5 * (double)(scans[this.startIndex + i + 1].rtMillis - scans[this.startIndex + i].rtMillis) * 0.001;

			float baseArea = 0;
			// The baseline is the lower of the two range-end values, and the clipped area is
			// subtracted exactly as in the row-0 branch.
			float baseline = Math.min(rtProfile[elutionTime[1]], rtProfile[elutionTime[2] - 1]);

			for (int i = elutionTime[1]; i < elutionTime[2] - 1; i++)
				baseArea += (Math.min(baseline, rtProfile[i]) + Math.min(baseline, rtProfile[i + 1])) * 0.5 * (double)(scans[this.startIndex + i + 1].rtMillis - scans[this.startIndex + i].rtMillis) * 0.001;
			this.area = Math.max(0, this.area - baseArea);
			// Height is the summed profile at the apex column, not the smoothed maximum.
			this.height = rtProfile[this.peakCol - this.startIndex];
		}
	}

	/**
	 * Sums the three part areas, which measurePeak never sets.
	 */
	public float getTotalArea() {
		return baseArea + mainArea + tailArea;
	}

	/**
	 * Casts without checking, so a non-Feature argument throws ClassCastException.
	 */
	@Override
	public int compareTo(Object other) {
		return this.compareByQuality((Feature)other);
	}

}
