/*
 * Collects the distinct FAIMS compensation voltages of a set of runs, rounded to whole numbers,
 * and returns them as a sorted array. getFaimsVoltages picks a reader by file extension, ignoring
 * case. mzML, mzXML and Thermo raw files go through readRawVoltages, which reads the voltage of
 * early MS1 scans. quantindex files go through readIndexVoltages, which walks a binary index and
 * reads the voltage stored with each record. Each reader fills a per-run set that is merged into
 * the result, and any failure is rethrown unchecked through sneakyThrow.
 */
package unnamed;

import com.google.common.primitives.Ints;

import welvivan.WelviVan;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

public class FaimsVoltageReader {

	/**
	 * With the {0} fallback the result always has at least one element. A run with any other
	 * extension adds nothing, so it is treated as having no FAIMS.
	 */
	public static int[] getFaimsVoltages(RunEntry[] runEntries, float mzTol) {
		Set<Integer> voltageSet = new TreeSet<>();
		for (RunEntry entry : runEntries) {
			Set<Integer> cvs = new TreeSet<>();
			if (entry.lcmsPath.toLowerCase().endsWith(".mzxml") || entry.lcmsPath.toLowerCase().endsWith(".mzml")
					|| entry.lcmsPath.toLowerCase().endsWith(".raw")) {
				readRawVoltages(entry.lcmsPath, cvs);
			} else if (entry.lcmsPath.toLowerCase().endsWith(".quantindex")) {
				readIndexVoltages(entry.lcmsPath, mzTol, cvs);
			}
			// A run with no voltages, or whose only voltage is 0, ends the whole loop. Later runs
			// are not read, and the voltages of earlier runs are returned; if this happens on the
			// first run the result is {0}.
			if (cvs.isEmpty() || cvs.size() == 1 && cvs.iterator().next() == 0) {
				Utils.log(entry.name + " does not have FAIMS. If there are any other runs having FAIMS, "
						+ "WelviVan will crash.", "INFO");
				break;
			}
			voltageSet.addAll(cvs);
		}
		return voltageSet.isEmpty() ? new int[] { 0 } : Ints.toArray(voltageSet);
	}

	private static void readRawVoltages(String filePath, Set<Integer> compVoltages) {
		try {
			File file = new File(filePath);
			String[] splitOfFileName = Utils.splitFileName(filePath, false);
			ScanCollectionDefault scans = new ScanCollectionDefault();
			scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
			scans.isAutoloadSpectra(true);
			AbstractLCMSDataSource<?> frd;
			if (splitOfFileName[1].toLowerCase().contentEquals("mzml")) {
				frd = new MZMLFile(file.getAbsolutePath());
			} else if (splitOfFileName[1].toLowerCase().contentEquals("mzxml")) {
				frd = new MZXMLFile(file.getAbsolutePath());
			} else if (splitOfFileName[1].toLowerCase().contentEquals("raw")) {
				frd = new ThermoRawFile(file.getAbsolutePath());
			} else {
				throw new Exception("Don't support file format " + splitOfFileName[1]);
			}
			frd.setNumThreadsForParsing(WelviVan.threads);
			frd.setExcludeEmptyScans(true);
			scans.setDataSource(frd);
			scans.loadData(LCMSDataSubset.STRUCTURE_ONLY);
			Map<Integer, IScan> ms1Scans = scans.getMapNum2scan();
			// Only the first quarter of the scans is inspected.
			int maxIndex = ms1Scans.size() / 4;
			int idx = 0;
			for (IScan scan : ms1Scans.values()) {
				idx++;
				// The counter advances for scans of every level, so with 1000 scans the loop stops
				// after the 250th in scan-number order. Fewer than 4 scans gives maxIndex 0, so no
				// voltages are read and the run counts as having no FAIMS.
				if (idx > maxIndex) break;
				if (scan.getMsLevel() != 1) continue;
				int cV = 0;
				if (scan.getCompensationVoltages() != null && !scan.getCompensationVoltages().isEmpty()) {
					// Only the first listed voltage is used, rounded to the nearest int, so -44.6
					// becomes -45. MS1 scans without a voltage add 0.
					cV = Math.round(scan.getCompensationVoltages().get(0).floatValue());
				}
				compVoltages.add(cV);
			}
			frd.close();
			scans.reset();
			System.gc();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private static void readIndexVoltages(String idxPath, float mzTol, Set<Integer> compVoltages) {
		try {
			// Hashes a string built from the m/z tolerance, the ion-mobility flag and the first
			// part of the split path. An index written under other settings or for another name
			// fails the check below.
			int params = ("1.2.0 --imBinWidth 0.002 --inverseMzFactor 1.0E-5 --mztol "
					+ mzTol + " --ionmobility " + !WelviVan.noIonMobility + " "
					+ Utils.splitFileName(idxPath, false)[0]).hashCode();
			Path path = Paths.get(idxPath);
			DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path), 16 << 20));
			if (in.readInt() != params) {
				in.close();
				throw new Exception("Invalid index file: " + idxPath + ". The hash doesn't match.");
			}
			// Skips a block whose byte length is the next int, plus 4 more bytes; the boolean
			// after it is read only to advance the stream.
			in.skipBytes(in.readInt() + 4);
			in.readBoolean();
			// Fixed marker ints close each section; a mismatch means the stream is out of step, so
			// reading stops with an exception.
			int val = in.readInt();
			if (val != 12345678)
				throw new Exception("The index was corrupted. Abort.");
			// Nested counts: len entries, each holding len1 lists of len2 eight-byte values, all
			// skipped unread.
			int len = in.readInt();
			if (len != 0) {
				for (int i = 0; i < len; i++) {
					int len1 = in.readInt();
					if (len1 != 0) {
						for (int j = 0; j < len1; j++) {
							int len2 = in.readInt();
							if (len2 != 0) {
								in.skipBytes(len2 * 8);
							}
						}
					}
				}
			}
			int val2 = in.readInt();
			if (val2 != 87654321)
				throw new Exception("The index was corrupted. Abort.");
			// maxIdx groups of len1 records; each record is 8 skipped bytes followed by the
			// voltage int that is added to the set.
			int maxIdx = in.readInt();
			for (int i = 0; i < maxIdx; i++) {
				int len1 = in.readInt();
				if (len1 > 0) {
					for (int j = 0; j < len1; j++) {
						in.skipBytes(8);
						int cv = in.readInt();
						compVoltages.add(cv);
					}
				}
			}
			int val3 = in.readInt();
			if (val3 != 12345678)
				throw new Exception("The index was corrupted. Abort.");
			in.close();
			System.gc();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original Throwable propagates unchanged,
		// checked or not; the return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
