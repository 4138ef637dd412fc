/*
 * Reads one spectrum file into MS1 and MS2 PeptideSource lists, optionally preprocesses them,
 * indexes the MS1 peaks for precursor lookup and keeps a copy of each MS2 spectrum keyed by scan
 * number. assignIsotopes uses that MS1 index to choose an isotope peak for every match and rewrite
 * its mass fields. scoreCandidates uses the stored MS2 copies to pick candidates greedily by
 * matched b and y fragments. Both methods split the matches array into chunks on the pool, write
 * results back into the same slots and wait for every chunk. The constructor must finish first,
 * since it sets precursorIndex, spectraById and ppmTolerance, which those methods only read.
 */
package unnamed;

import com.google.common.collect.TreeMultimap;

import edu.umich.andykong.msfragger.DeltaMassSmoother;
import edu.umich.andykong.msfragger.ExpectScoreModel;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.MassCalibrator;
import edu.umich.andykong.msfragger.PeptideMatch;
import edu.umich.andykong.msfragger.PeptideSource;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SearchRunner;
import edu.umich.andykong.msfragger.SpectraSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import precise.IsotopeDistributionApi;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

/** In charge of loading spectra, assigning isotopes and scoring the candidate peptides of each spectrum.
 */
public final class SpectrumPreparer {
    /**
     * Search settings read by the constructor and by both per-spectrum methods, including thread
     * count, tolerances, units and filtering thresholds.
     */
    private final SearchParams params;
    /**
     * Ion mass tables from params.getIonMasses with true and false, passed unchanged to
     * FragmentScoring for every candidate in scoreCandidates.
     */
    private final double[] monoMasses, avgMasses;
    /**
     * Indexed by the same slot j as the matches array in scoreCandidates, so it needs at least as
     * many entries as there are slots that reach scoring.
     */
    private final ExpectScoreModel[] scorers;
    /**
     * Built from the sorted MS1 spectra; stays null when the file gave no MS1 scans, which makes
     * assignIsotopes give every match an empty Peak.
     */
    private FragmentIndex precursorIndex;
    /**
     * Used both to build the MS1 index and, multiplied by 1e-06, as a relative half-width when
     * removing shadowed matches in assignIsotopes.
     */
    public final double ppmTolerance;

    /**
     * Raw map from scanNum to a copied MS2 PeptideSource; scoreCandidates casts the values back
     * and treats a missing key as no spectrum.
     */
    private final HashMap spectraById;

    /**
     * Loads, filters and preprocesses the spectra in one pass, then builds the MS1 index and the
     * MS2 map; the argument and ExpectScoreModel array are kept for the later scoring calls.
     */
    @SneakyThrows
    public SpectrumPreparer(ExecutorService pool, SearchRunner.SearchFile data, SearchParams params, ExpectScoreModel[] scorers) {
        this.params = params;
        this.scorers = scorers;

        this.monoMasses = params.getIonMasses(true);
        this.avgMasses = params.getIonMasses(false);

        // load spectrum files
        final String strFormat = MSFragger.splitNameAndExtension(data.file.getAbsolutePath(), false)[1].toLowerCase();
        // The path without its extension becomes the key stored in every PeptideSource; the
        // lower-cased extension above selects the reader, and any extension matching neither
        // branch below leaves both lists empty.
        String strKey = MSFragger.splitNameAndExtension(data.file.getAbsolutePath(), false)[0];

        // Both lists are filled by either branch below and then shared by the preprocessing, the
        // MS1 index and the MS2 map.
        ArrayList<PeptideSource> MS1 = new ArrayList<>();
        ArrayList<PeptideSource> MS2 = new ArrayList<>();

        // These three extensions are read through the umich-ms scan collection; any extension
        // containing "mzbin", including one ending in "_calibrated", goes to the second branch.
        if (strFormat.contentEquals("mzml") || strFormat.contentEquals("mzxml") || strFormat.contentEquals("raw")) {
            // use umich-ms library to load mzML, mzXML and raw spectrum files
            ScanCollectionDefault scans = new ScanCollectionDefault();

            // Strong storage with autoload lets fetchSpectrum below return spectra filled in by
            // the whole-run load.
            scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
            scans.isAutoloadSpectra(true);

            AbstractLCMSDataSource<?> source = null;
            switch (strFormat) {
                case "mzml": { source = new MZMLFile(data.file.getAbsolutePath()); break; }
                case "mzxml": { source = new MZXMLFile(data.file.getAbsolutePath()); break; }
                case "raw": { source = new ThermoRawFile(data.file.getAbsolutePath()); break; }
                default: {
                    throw new RuntimeException("Unrecognized file extension: " + strFormat);
                }
            }
            // Empty scans are excluded at parsing time, and parsing uses the same thread count as
            // the search.
            source.setExcludeEmptyScans(true);
            source.setNumThreadsForParsing(params.numThreads);
            scans.setDataSource(source);

            // The whole run is loaded at once, so memory grows with file size before any filtering
            // happens.
            scans.loadData(LCMSDataSubset.WHOLE_RUN);

            // copy relevant peak info from umich-ms library objects to internal format
            for (IScan scan : scans.getMapNum2scan().values()) {
                IScan s = scan;

                // Only MS1 and MS2 scans with a known level continue; null scans and levels 3 and
                // above are dropped.
                if (s == null
                        || s.getMsLevel() == null
                        || s.getMsLevel() >= 3) { continue; } // skip scans without MS level or above MS2
                ISpectrum u = s.fetchSpectrum();

                // The sparse check counts raw points before the intensity and m/z filter, so a
                // spectrum can pass here and still hold fewer peaks afterwards.
                if (u == null || u.getMZs() == null
                        || u.getMZs().length < params.minMatchedFragments
                ) { continue; } // skip sparse spectra

                SearchParams.ActivationType activation = PeptideSource.getActivationMethod(s);
                // The activation filter receives the MS level, so MS1 and MS2 scans are both
                // checked against params.activationTypes.
                if (! SearchParams.matchesActivation(params.activationTypes, activation, s.getMsLevel())) { continue; }

                // remove near-zero intensity and low m/z peaks
                int length = 0;
                // Kept peaks are compacted to the front of fresh arrays: with five raw points of
                // which two have intensity 0.0005 or m/z 8, length ends at 3 and the three
                // survivors occupy slots 0 to 2.
                float[] mz = new float[u.getMZs().length], intensity = new float[mz.length];
                for (int i = 0; i < u.getMZs().length; ++i) {
                    final double mzi = u.getMZs()[i], inten = u.getIntensities()[i];
                    if (inten > 0.001 && mzi > 10) {
                        mz[length] = (float) mzi;
                        intensity[length++] = (float) inten;
                    }
                }

                // Truncation only happens when something was dropped, so unfiltered spectra keep
                // their full-size arrays.
                if (length < u.getMZs().length) {
                    mz = SpectraSet.truncate(mz, length);
                    intensity = SpectraSet.truncate(intensity, length);
                }

                // copy info
                Double dRetentionTime = s.getRt();

                // Scans without a retention time are skipped entirely and reach neither list.
                if (dRetentionTime != null) {
                    // Only the first compensation voltage is used, rounded to an int; a missing or
                    // empty list gives 0.
                    int compensation = (s.getCompensationVoltages() == null || s.getCompensationVoltages().isEmpty()) ? 0 : (int) Math.round(s.getCompensationVoltages().get(0));

                    if (s.getMsLevel() == 1) { // if MS1 spectrum
                        // MS1 entries carry parent 0, level 1, no selected m/z, UNKNOWN activation
                        // and a zero isolation window.
                        MS1.add(new PeptideSource(strKey, s.getNum(), s.getId(), 0, (byte) 0, (byte) 1, dRetentionTime.floatValue(), 0, 0, 0, -1, SearchParams.ActivationType.UNKNOWN, PeptideSource.getFilterString(s), mz, intensity, 0, 0, compensation));
                    } else { // if MS2 spectrum
                        // parentNum stays 0 when the precursor or its parent scan number is
                        // unknown.
                        int parentNum = 0;
                        if (s.getPrecursor() != null && s.getPrecursor().getParentScanNum() != null) {
                            parentNum = s.getPrecursor().getParentScanNum();
                        }

                        // The target m/z is preferred over the monoisotopic target; an MS2 scan
                        // with neither value stops the whole load with IllegalStateException.
                        double selectedMz = -1;
                        if (s.getPrecursor().getMzTarget() != null) {
                            selectedMz = s.getPrecursor().getMzTarget();
                        } else if (s.getPrecursor().getMzTargetMono() != null) {
                            selectedMz = s.getPrecursor().getMzTargetMono();
                        } else {
                            throw new IllegalStateException("No isolated mz information found");
                        }

                        // low and high stay 0 when the isolation window is missing; if
                        // params.dataType is above 0 that case ends the process instead, otherwise
                        // both bounds are rounded with roundToHundredths.
                        float low = 0, high = 0;
                        if (s.getPrecursor() == null
                                || s.getPrecursor().getMzRangeStart() == null
                                || s.getPrecursor().getMzRangeEnd() == null) {

                            if (params.dataType > 0) {
                                System.err.println("Could not get isolation window info from scan "
                                        + s.getNum() + ".");
                                System.exit(1);
                            }
                        } else {
                            low = SearchParams.roundToHundredths(s.getPrecursor().getMzRangeStart(), 2);
                            high = SearchParams.roundToHundredths(s.getPrecursor().getMzRangeEnd(), 2);
                        }
                        // MS2 entries keep the scan's activation, selected m/z, parent scan,
                        // isolation bounds and compensation voltage together with the filtered
                        // peaks.
                        MS2.add(new PeptideSource(strKey, s.getNum(), s.getId(), parentNum, (byte) 0, (byte) 2, dRetentionTime.floatValue(), selectedMz, 0, 0, -1, activation, PeptideSource.getFilterString(s), mz, intensity, low, high, compensation));
                    }
                }
            }
            // The source is closed only after every scan has been copied into the internal lists.
            source.close();
        } else if (strFormat.contains("mzbin")) {
            // The mzbin reader already holds parsed spectra, so no per-peak filtering is done in
            // this branch.
            MZBINFile s = new MZBINFile(params.numThreads, data.file.getAbsolutePath(), true);

            for (MZBINFile.MZBINSpectrum ss : s.specs) {
                MZBINFile.MZBINSpectrum c = ss;

                // Only levels 1 and 2 are kept; MS2 spectra are filtered by activation, while MS1
                // spectra are added without any check.
                if (c.msLevel == 2) {
                    // The mzbin activation code is used directly as an index into
                    // ActivationType.getValues().
                    if (SearchParams.matchesActivation(params.activationTypes, SearchParams.ActivationType.getValues()[c.activationMethod], c.msLevel)) {
                        MS2.add(new PeptideSource(c, strKey));
                    }
                } else if (c.msLevel == 1) {
                    MS1.add(new PeptideSource(c, strKey));
                }
            }
        }

        // Extensions ending in "_calibrated" skip sorting, deisotoping and neutral-loss smoothing,
        // so such files must already be processed.
        if (! strFormat.endsWith("_calibrated") ) {
            // if calibrated file, no need to preprocess
            // if not, do processing
            if ( ! MS1.isEmpty() ) {
                // MS1 peaks are sorted only when MS1 scans exist, while MS2 sorting always runs,
                // even on an empty list.
                SpectraSet.sortPeaks(MS1, pool, params.numThreads);
            }
            SpectraSet.sortPeaks(MS2, pool, params.numThreads);
            // With ppm units (1) the tolerance is passed as given; other units pass through
            // ceilToMillis before the deisotoping call on MS2, which also takes the deisotope
            // level, the charge maximum and fixed tuning arrays.
            if (params.deisotope > 0) {
                double tolerance;
                // fragment unit 1 is ppm
                if (params.fragmentMassUnits == 1) {
                    tolerance = params.fragmentMassTolerance;
                } else {
                    tolerance = SearchParams.ceilToMillis(params.fragmentMassTolerance);
                }
                MassCalibrator.runParallelTimed(pool, params.numThreads, MS2, params.deisotope, (float) (tolerance), (byte) 6, new float[] {0.05f, 0.1f, 0.2f, 0.4f, 0.6f}, new float[] {0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f}, 5.0, params.precursorChargeMax, 3000, true);
            }

            // For smoothing, a ppm tolerance goes through millisToDa and any other unit is used
            // directly; the window is half that tolerance with a floor of 0.005, so 0.02 gives
            // 0.01 and 0.006 gives 0.005.
            if (params.deneutralloss) {
                double tolerance;

                if (params.fragmentMassUnits == 1) {
                    tolerance = SearchParams.millisToDa(params.fragmentMassTolerance);
                } else {
                    tolerance = params.fragmentMassTolerance;
                }
                new DeltaMassSmoother(pool, params.numThreads, (float) Math.max(0.005, tolerance * 0.5), MS2);
            }
        }

        // convert to the right unit
        if (params.precursorTrueUnits == 0) {
            ppmTolerance = SearchParams.ceilToMillis(params.precursorTrueTolerance);
        } else {
            ppmTolerance = params.precursorTrueTolerance;
        }

        // Without MS1 scans no index is built, and assignIsotopes then skips every isotope lookup.
        if (MS1.isEmpty()) {
            this.precursorIndex = null;
        } else {
            // MS1 spectra are sorted by PeptideSource's natural order before indexing; their peaks
            // are then cleared, because the index is this class's only later reader of MS1 data.
            PeptideSource[] sortedMS1 = MS1.toArray(new PeptideSource[0]);
            Arrays.parallelSort(sortedMS1);
            this.precursorIndex = new FragmentIndex(pool, params.numThreads, sortedMS1, ppmTolerance);

            for (PeptideSource entry : sortedMS1) {
                entry.clearPeaks();
            }
            System.gc();
        }

        // prepare MS2
        this.spectraById = new HashMap(MS2.size());
        for (PeptideSource s1 : MS2) {
            // The map stores a copy built by the PeptideSource copy constructor rather than the
            // list element itself.
            final PeptideSource backup = new PeptideSource(s1);
            // Only spectra with more than minPeaks intensities are stored, keyed by scanNum, and
            // a later duplicate key replaces an earlier one. scoreCandidates treats any spectrum
            // not found here as having no matches.
            if (backup.peakMz != null && backup.peakMz.length > params.minPeaks) {
                this.spectraById.put(backup.scanNum, backup);
            }
        }
    }

    /** Estimate the monoisotopic mass of each matched precursor. MS1 peaks are looked up at every position
     * of the theoretical isotope distribution and the most intense one is taken; from its position
     * the monoisotopic mass is derived. The KL divergence between the normalized observed intensities
     * and the theoretical distribution is stored with the match.
     * Matches are kept depending on the strict isotope setting, and matches that are shadowed by a higher
     * value at the same m/z within the precursor tolerance are removed.
     */
    @SneakyThrows
    public final void assignIsotopes(ExecutorService pool, ArrayList<PeptideMatch>[] matches) {
        // Work is split into at most eight chunks per thread; chunk k covers slots k*n/c up to
        // (k+1)*n/c, computed in long to avoid overflow, so 10 slots in 4 chunks give 0-2, 2-5,
        // 5-7 and 7-10. An empty array submits no tasks.
        int chunksCount = Math.min(params.numThreads << 3, matches.length);
        List<Future<?>> futures = new ArrayList<>(chunksCount);
        for(int i = 0; i < chunksCount; ++i) {
            final int chunkId = i;
            futures.add(pool.submit(() -> {
                try{
                    int start = (int) (((long) chunkId) * matches.length / chunksCount);
                    int end = (int) (((long) (chunkId + 1)) * matches.length / chunksCount);
                    for(int j = start; j < end; ++j) {
                        List<PeptideMatch> mList = matches[j];
                        if(mList != null && !mList.isEmpty()) {
                            // peakHits runs parallel to mList, slot l holding the chosen isotope
                            // peak for match l.
                            FragmentIndex.Peak[] peakHits = new FragmentIndex.Peak[mList.size()];
                            for(int l = 0; l < mList.size(); ++l) {
                                PeptideMatch pept = mList.get(l);
                                // Without MS1 data, every match gets an empty Peak. Whether
                                // it is kept then depends on requirePrecursor.
                                if(this.precursorIndex == null) {
                                    peakHits[l] = new FragmentIndex.Peak();
                                    continue;
                                }
                                // The summed mass is turned into an m/z at the match's charge plus
                                // 1.0072764: mass 1000 at charge 2 gives 501.0072764, and isotope
                                // position m is searched at that value plus m*1.0033548/2, so
                                // position 1 lies near 501.509.
                                double mass = pept.fragmentScore + params.hydrogenMass + params.hydroxylMass;
                                double averageMass = mass / pept.charge + 1.0072764f;
                                // estimate theoretical distribution
                                double[] isoDist = IsotopeDistributionApi.getTheoIsotopeDistribution(mass);
                                // locate peaks
                                double[] isoScores = new double[isoDist.length];
                                FragmentIndex.Peak[] isoMatches = new FragmentIndex.Peak[isoDist.length];
                                for(int m = 0; m < isoDist.length; ++m) {
                                    // Each theoretical isotope position is looked up in the MS1
                                    // index with ppmTolerance, and the returned Peak's score is
                                    // the value compared and normalized below.
                                    isoMatches[m] = precursorIndex.findPeak(averageMass + m * 1.0033548F / pept.charge, pept.initialScore, pept.startPos, this.ppmTolerance, (float)(0.4), 1);
                                    isoScores[m] = isoMatches[m].score;
                                }
                                // count found isotope peaks and pick the most intense one
                                int numDrop = 0;
                                double maxDiv = 0;
                                int bestIdx = 0;
                                // numDrop counts positions with a positive score; the highest
                                // score wins, and a strict comparison keeps the earlier position
                                // on ties, so peakHits[l] stays null when nothing was found.
                                for (int j1 = 0; j1 < isoScores.length; ++j1) {
                                    double isoScore = isoScores[j1];
                                    if (isoScore > 0) {
                                        numDrop++;
                                        if (isoScore > maxDiv) {
                                            maxDiv = isoScore;
                                            peakHits[l] = isoMatches[j1];
                                            bestIdx = j1;
                                        }
                                    }
                                }
                                if (peakHits[l] == null) {
                                    peakHits[l] = new FragmentIndex.Peak();
                                } else {
                                    // Observed scores are scaled to sum to 1, so scores 0, 6 and 2
                                    // become 0, 0.75 and 0.25 before the divergence against
                                    // isoDist is taken.
                                    double[] normalized = new double[isoScores.length];
                                    double total = 0;
                                    for (int n = 0; n < isoScores.length; ++n) {
                                        normalized[n] = isoScores[n];
                                        total += normalized[n];
                                    }
                                    for (int n = 0; n < normalized.length; ++n) {
                                        normalized[n] /= total;
                                    }
                                    peakHits[l].scoreA = divergence(normalized, isoDist);
                                    // charge on the Peak holds the number of found isotope
                                    // positions, and weight shifts the chosen peak back to
                                    // position zero: best at index 2 with charge 2 subtracts
                                    // 1.0033548.
                                    peakHits[l].charge = numDrop;
                                    peakHits[l].weight = peakHits[l].mass - bestIdx * 1.0033548F / pept.charge;
                                }
                                // forced is set exactly when some position was found, which is the
                                // same case in which peakHits[l] came from the index.
                                if (numDrop > 0) {
                                    peakHits[l].forced = true;
                                }
                            }
                            ArrayList<PeptideMatch> acceptedMatches = new ArrayList<>(mList.size());
                            for(int l =0; l < mList.size(); ++l) {
                                PeptideMatch pept = mList.get(l);
                                // With requirePrecursor only matches with a found, forced peak
                                // survive; without it, matches with no positive peak survive too,
                                // and the forced flag only matters when the score is positive.
                                if (params.requirePrecursor
                                        ? peakHits[l].score > 0 && peakHits[l].forced
                                        : peakHits[l].score <= 0 || (peakHits[l].score > 0 && peakHits[l].forced)) {
                                    double mass;
                                    // A found peak gives the neutral mass (weight - 1.0072764) *
                                    // charge, so weight 501.0072764 at charge 2 gives 1000;
                                    // otherwise the summed mass is widened by the tolerance, 1000
                                    // at 10 ppm becoming 1000.01, or by adding the tolerance for
                                    // other units.
                                    if (peakHits[l].score > 0) {
                                        mass = (peakHits[l].weight - 1.0072764158248901) * pept.charge;
                                    } else {
                                        // precursor unit 1 is ppm
                                        if (params.precursorTrueUnits == 1) {
                                            mass = (pept.fragmentScore + params.hydrogenMass + params.hydroxylMass) * (1 + 0.000001 * params.precursorTrueTolerance);
                                        } else {
                                            mass = pept.fragmentScore + params.hydrogenMass + params.hydroxylMass + params.precursorTrueTolerance;
                                        }
                                    }
                                    // massError receives the chosen mass and calcMass its
                                    // difference from the summed mass; the Peak's values are
                                    // copied into the match, with shiftRight falling back to
                                    // initialScore when peakMz is not positive.
                                    pept.massError = (float) mass;
                                    pept.calcMass = mass - pept.fragmentScore - params.hydrogenMass - params.hydroxylMass;
                                    pept.weightA = peakHits[l].scoreA;
                                    pept.weightB = peakHits[l].scoreB;
                                    pept.weightC = peakHits[l].scoreC;
                                    pept.offsetMass = peakHits[l].ppmError;
                                    pept.shiftLeft = peakHits[l].score;
                                    pept.shiftRight = peakHits[l].peakMz > 0 ? peakHits[l].peakMz : pept.initialScore;
                                    pept.leftBoost = peakHits[l].lowMz;
                                    pept.rightBoost = peakHits[l].highMz;
                                    pept.leftCount = peakHits[l].charge;
                                    acceptedMatches.add(pept);
                                }
                            }
                            Collections.sort(acceptedMatches);

                            // remove matches that has same average mass, but different moneisotopic mass

                            if(!acceptedMatches.isEmpty()) {
                                // RTMap keeps, for each exact m/z computed from massError, the
                                // largest retentionTime among accepted matches at that key.
                                TreeMap<Double, Float> RTMap = new TreeMap<>();
                                for(PeptideMatch match:acceptedMatches) {
                                    double avgMass = match.massError/match.charge + 1.0072764f;
                                    Float exisitRT = RTMap.get(avgMass);
                                    if(exisitRT == null || exisitRT < match.retentionTime) {
                                        RTMap.put(avgMass, match.retentionTime);
                                    }
                                }
                                List<PeptideMatch> overlappedCandidates = new ArrayList<>();
                                for(PeptideMatch match: acceptedMatches) {
                                    double avgMass = match.massError/match.charge + 1.0072764f;
                                    // The window is inclusive and relative: ppmTolerance 10 around
                                    // 500 spans 499.995 to 500.005, and any match whose
                                    // retentionTime is below the window's maximum is removed, so
                                    // ties at the maximum all stay.
                                    Collection<Float> candidateRT = RTMap.subMap(avgMass * (1- this.ppmTolerance* 1e-06),true, avgMass * (1+ this.ppmTolerance* 1e-06), true).values();
                                    float maxRT = 0;
                                    for(float rt:candidateRT) {
                                        if(rt > maxRT) {
                                            maxRT = rt;
                                        }
                                    }
                                    if(match.retentionTime < maxRT) {
                                        overlappedCandidates.add(match);
                                    }
                                }
                                acceptedMatches.removeAll(overlappedCandidates);
                            }
                            // Only slots that held a non-empty list are replaced; null and empty
                            // slots are left as they were.
                            acceptedMatches.trimToSize();
                            matches[j] = acceptedMatches;
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); System.exit(1); }
            }));
        }
        // Blocks until every chunk finishes; a chunk that throws prints its trace and exits the
        // process from inside the task.
        for(Future future:futures) {
            future.get();
        }
    }

    /**
     * One scored candidate for a round of scoreCandidates: its position in the spectrum's match
     * list, matched fragment count, matched peak indices and expect value. Ordering and equality
     * use only matchCount, so inside a TreeMultimap value set two candidates with equal counts
     * under the same score count as duplicates and only the first inserted is kept.
     */
    private static final class Candidate implements Comparable{
        final int index;
        final int matchCount;
        final Set<Integer> peaks;
        final double score;

        public Candidate(int index, int matchCount, Set<Integer> peaks, double score) {
            this.index = index;
            this.matchCount = matchCount;
            this.peaks = peaks;
            this.score = score;
        }

        /**
         * Negating matchCount sorts larger counts first, so first() on a value set returns the
         * candidate with the most matched fragments.
         */
        private static final Comparator<Candidate> matchOrder = Comparator.comparingInt(o -> -1 * o.matchCount);

        private int compareByMatches(Candidate c) {
            return matchOrder.compare(this, c);
        }

        @Override
        public final boolean equals(Object o1) {
            if(o1 instanceof Candidate) {
                if(compareByMatches((Candidate) o1) == 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final int compareTo(Object o) {
            return compareByMatches((Candidate) o);
        }
    }

    /** Scores the candidates of each spectrum against its fragment peaks. The best-scoring candidate is
     * taken repeatedly, and unless peak depletion is skipped its matched peaks are removed before the next round.
     */
    @SneakyThrows
    public final void scoreCandidates(ExecutorService pool, ArrayList<PeptideMatch>[] matches) {
        // Chunking matches the isotope pass: at most eight chunks per thread, each a contiguous
        // slot range computed in long.
        int chunksCount = Math.min(params.numThreads << 3, matches.length);
        List<Future<?>> futures = new ArrayList<>(chunksCount);
        for(int i = 0; i < chunksCount; ++i) {
            final int chunkId = i;
            futures.add(pool.submit(() -> {
                try{
                    int start = (int) (((long) chunkId) * matches.length / chunksCount);
                    int end = (int) (((long) (chunkId + 1)) * matches.length / chunksCount);
                    spectra:
                    for(int j = start; j < end; ++j) {
                        List<PeptideMatch> mList = matches[j];
                        if(mList == null || mList.isEmpty()) {
                            continue;
                        }
                        // All matches in a list share one spectrum, looked up by the first match's
                        // index, which must equal the scanNum key from the constructor; an unknown
                        // key or missing peaks turns the slot into null.
                        PeptideSource ms2 = (PeptideSource) this.spectraById.get(mList.get(0).index);
                        if(ms2 == null ||ms2.peakMz == null) {
                            matches[j] = null;
                            continue;
                        }
                        // pickPeaks runs on the stored copy before its peakMz and
                        // scaledIntensities are read below.
                        ms2.pickPeaks(this.params, false);
                        ArrayList<PeptideMatch> scoredPeptideList = new ArrayList<>(mList.size());
                        Set<Integer> badMatches = new HashSet<>(mList.size());
                        // Despite its name, depletedIntensity holds m/z values; a peak counts as
                        // used once its entry is zero. localIntensities is reused and reset for
                        // every candidate.
                        float[] depletedIntensity = new float[ms2.peakMz.length];
                        final int[] localIntensities = new int[ms2.scaledIntensities.length];

                        // Working copy that depletion overwrites, so ms2.peakMz itself is
                        // never modified.
                        System.arraycopy(ms2.peakMz, 0, depletedIntensity, 0, depletedIntensity.length);
                        // Each round rescores every candidate not yet marked bad against the
                        // current depleted peaks, so there are at most mList.size() rounds.
                        for(int l = 0; l < mList.size(); ++l) {
                            TreeMultimap<Float, Candidate> candidatesByScore = TreeMultimap.create();
                            for(int k = 0; k < mList.size(); ++k) {
                                if(badMatches.contains(k)) {
                                    continue;
                                }
                                PeptideMatch match = mList.get(k);
                                // modSites is reused to hold every peak index within tolerance of
                                // any theoretical ion; in ppm units the tolerance scales with the
                                // ion, so 20 ppm at 1000 gives 0.02, and the comparison is strict.
                                double[] theoIons = FragmentScoring.collectFragmentMasses(match.peptideSequence, match.leftPeaks, match.leftShift, match.rightShift, 1, monoMasses, avgMasses, params.nTermSearch, params.cTermSearch);
                                match.modSites = new HashSet<>();
                                for(double ion:theoIons) {
                                    double tolerance;
                                    // fragment unit 1 is ppm
                                    if(params.fragmentMassUnits == 1) {
                                        tolerance = params.fragmentMassTolerance * 0.000001 * ion;
                                    } else {
                                        tolerance = params.fragmentMassTolerance;
                                    }
                                    for(int i1 = 0; i1 < depletedIntensity.length; ++i1) {
                                        if(Math.abs(ion - depletedIntensity[i1]) < tolerance) {
                                            match.modSites.add(i1);
                                        }
                                    }
                                }
                                // Candidates failing a check are marked bad by position and are
                                // never rescored in later rounds.
                                if(match.modSites.size() < params.minMatchedFragments) {
                                    badMatches.add(k);
                                    continue;
                                }
                                // Only peaks in modSites keep their scaled intensity, rescaled to
                                // 100000 for the most intense one, so 50 and 200 become 25000 and
                                // 100000.
                                Arrays.fill(localIntensities, 0);
                                int maxIntensity = 0;
                                for(int i1: match.modSites) {
                                    localIntensities[i1] = ms2.scaledIntensities[i1];
                                    if(localIntensities[i1] > maxIntensity) {
                                        maxIntensity = localIntensities[i1];
                                    }
                                }

                                for(int i1=0; i1 < localIntensities.length; ++i1) {
                                    localIntensities[i1] = (int)(100000.0 * ((double) localIntensities[i1])/maxIntensity);
                                }

                                // Index 0 of the pairs holds b ions and index 1 y ions; each ion
                                // takes the most intense peak within tolerance among modSites, a
                                // peak with zero local intensity never counts, and one peak may
                                // serve several ions.
                                double[][] theoIonsAll = FragmentScoring.collectFragmentMassPairs(match.peptideSequence, match.leftPeaks, match.leftShift, match.rightShift, 1, monoMasses, avgMasses, params.nTermSearch, params.cTermSearch);
                                Set<Integer> matchedPeaks = new HashSet<>();
                                int bCount = 0, yCount = 0;
                                int sumB = 0, sumY = 0;
                                for(double ion: theoIonsAll[0]) { // b ion
                                    double tolerance;
                                    if(params.fragmentMassUnits == 1) {
                                        tolerance = params.fragmentMassTolerance * 0.000001 * ion;
                                    } else {
                                        tolerance = params.fragmentMassTolerance;
                                    }
                                    int bestIdx = -1;
                                    float bestInten = 0;
                                    for(int i1:match.modSites) {
                                        if(Math.abs(ion - depletedIntensity[i1]) < tolerance && localIntensities[i1] > bestInten) {
                                            bestInten = localIntensities[i1];
                                            bestIdx = i1;
                                        }
                                    }
                                    if(bestInten > 0) {
                                        bCount++;
                                        sumB = (int) (sumB + bestInten);
                                        matchedPeaks.add(bestIdx);
                                    }
                                }
                                for(double ion: theoIonsAll[1]) { // y ion
                                    double tolerance;
                                    if(params.fragmentMassUnits == 1) {
                                        tolerance = params.fragmentMassTolerance * 0.000001 * ion;
                                    } else {
                                        tolerance = params.fragmentMassTolerance;
                                    }
                                    int bestIdx = -1;
                                    float bestInten = 0;
                                    for(int i1:match.modSites) {
                                        if(Math.abs(ion - depletedIntensity[i1]) < tolerance && localIntensities[i1] > bestInten) {
                                            bestInten = localIntensities[i1];
                                            bestIdx = i1;
                                        }
                                    }
                                    if(bestInten > 0) {
                                        yCount++;
                                        sumY = (int) (sumY + bestInten);
                                        matchedPeaks.add(bestIdx);
                                    }
                                }
                                if (bCount + yCount < params.minMatchedFragments) {
                                    badMatches.add(k);
                                    continue;         // not enough peaks were successfully matched
                                }
                                // The score comes from the b and y counts and intensity sums; the
                                // expect model for slot j then receives true when the low 24 bits
                                // of missedCleavages are nonzero.
                                float score = ExpectScoreModel.computeScore(bCount, yCount, sumB, sumY);
                                float expectScore = scorers[j].expectValue(score, (match.missedCleavages & 0xffffff) > 0);

                                if(expectScore > params.outputMaxExpect) {
                                    badMatches.add(k);
                                    continue;
                                }
                                // Candidates are grouped by float score in ascending order, each
                                // group ordered by Candidate's matchCount order.
                                candidatesByScore.put(score, new Candidate(k, bCount + yCount, matchedPeaks, expectScore));
                            }
                            // No surviving candidate ends this spectrum with whatever was chosen
                            // in earlier rounds.
                            if(candidatesByScore.isEmpty()) {
                                scoredPeptideList.trimToSize();
                                Collections.sort(scoredPeptideList);
                                matches[j] = scoredPeptideList;
                                continue spectra;
                            }
                            // The highest score wins, and within it the candidate with the most
                            // matched fragments, the earliest inserted on equal counts.
                            float bestScore = candidatesByScore.keySet().last();

                            Candidate bestCandidateInfo = candidatesByScore.get(bestScore).first();
                            int bestCandidate = bestCandidateInfo.index;
                            int matchedPeakCount = bestCandidateInfo.matchCount;

                            // now fill in score stuff and store the peptide
                            PeptideMatch pep = mList.get(bestCandidate);

                            // Score times 1000 is capped at 262143 and stored from bit 45, matched
                            // count capped at 127 from bit 38 and charge from bit 32, with
                            // packedLow OR'd in; score 12.3456 stores 12345. Charge must fit six
                            // bits and packedLow the low 32 for the fields to stay apart.
                            pep.packedKey = Math.min((long) (bestScore * 1000), 262143L) << 45 |
                                    Math.min(matchedPeakCount, 127L) << 38 |
                                    (long) pep.charge << 32 |
                                    pep.packedLow;
                            // Fields are reused here: retentionTime takes the score,
                            // missedCleavages the matched count, expectValue and sortMass the
                            // expect value, and modSites the chosen candidate's matched peaks.
                            pep.retentionTime = bestScore;
                            pep.missedCleavages = matchedPeakCount;
                            pep.expectValue = bestCandidateInfo.score;
                            pep.sortMass = bestCandidateInfo.score;
                            pep.modSites = bestCandidateInfo.peaks;
                            scoredPeptideList.add(pep);
                            // The limit is checked after the add, so the list can hold
                            // outputReportTopN + 1 entries when it stops.
                            if(scoredPeptideList.size() > params.outputReportTopN) {
                                scoredPeptideList.trimToSize();
                                Collections.sort(scoredPeptideList);
                                matches[j] = scoredPeptideList;
                                continue spectra;
                            }
                            // Marking the winner bad stops it from being chosen again in later
                            // rounds.
                            badMatches.add(bestCandidate);

                            // Unless peaks are reused, the winner's peaks are zeroed; when fewer
                            // than minMatchedFragments nonzero entries remain the spectrum is
                            // finished, since no later candidate could reach the minimum.
                            if(!params.reuseDiaFragmentPeaks) {
                                bestCandidateInfo.peaks.forEach(i2 -> {
                                    depletedIntensity[i2] = 0;
                                });
                                int alivePeaks = 0;
                                for(float peak:depletedIntensity) {
                                    if(peak > 0) {
                                        alivePeaks++;
                                    }
                                }
                                if(alivePeaks < params.minMatchedFragments) {
                                    scoredPeptideList.trimToSize();
                                    Collections.sort(scoredPeptideList);
                                    matches[j] = scoredPeptideList;
                                    continue spectra;
                                }
                            }
                        }
                        // Reached when every round has run without an early stop; results are
                        // sorted by PeptideMatch's natural order.
                        scoredPeptideList.trimToSize();
                        Collections.sort(scoredPeptideList);
                        matches[j] = scoredPeptideList;
                    }
                } catch (Exception e) { e.printStackTrace(); System.exit(1); }
            }));
        }
        // Blocks until every chunk finishes; failures inside a chunk already end the process
        // there.
        for(Future<?> future:futures) {
            future.get();
        }
    }
    /** KL-divergence function.
     */
    private static double divergence(double[] signal, double[] model) {
        // assignIsotopes passes two arrays of length isoDist.length, so the mismatch check does
        // not fire on that path. Entries where either side is zero are skipped and base-10 logs
        // are summed: signal 0.75, 0.25 against model 0.5, 0.5 gives 0.75*0.1761 + 0.25*(-0.3010),
        // about 0.0568. A NaN sum is returned as 1.
        if (signal.length != model.length) {
            throw new RuntimeException("KL divergence calculation error: length of two arrays are not equal.");
        }
        double sum = 0;
        for (int i = 0; i < signal.length; ++i) {
            if(signal[i] == 0 || model[i] == 0) {
                continue;
            }
            sum += signal[i] * Math.log10(signal[i] / model[i]);
        }
        if (Double.isNaN(sum)) {
            sum = 1;
        }
        return sum;
    }
}
