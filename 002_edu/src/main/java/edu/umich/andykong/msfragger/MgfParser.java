/*
 * Reads a whole MGF peak-list file into memory and turns each BEGIN IONS block into a
 * PeptideSource. readFile must run before parseSpectra. parseSpectra strips '#' comment lines,
 * finds where each block starts and sizes the per-spectrum arrays. It then splits the spectra into
 * twice as many contiguous ranges as there are threads and submits one task per range to the
 * executor. Each task reads the header lines, parses peak pairs up to the END line, takes a scan
 * number from the title, drops weak or low-m/z peaks and stores its result at its own indices.
 */
package edu.umich.andykong.msfragger;

import edu.umich.andykong.msfragger.SearchParams.ActivationType;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MgfParser {
   /**
    * Raw file bytes. If the file holds a '#', parseSpectra replaces this with a copy that has
    * comment lines removed, and every offset refers to that copy.
    */
   private byte[] data;
   PeptideSource[] spectra;
   private byte[] charges;
   /**
    * offsets[i] is the byte index just after the BEGIN line of spectrum i. The other per-spectrum
    * arrays use the same index i.
    */
   private int[] offsets;
   private float[] retentionTimes;
   private double[] precursorMasses;
   private float[] precursorIntensities;
   private int[] scanNumbers;
   private int spectrumCount;
   private final File file;
   /**
    * Captures the decimal ion-mobility value that follows "1/K0=" in a Cmpd-style title.
    */
   private static final Pattern K0Pattern = Pattern.compile("1/K0=([0-9.]+)");
   private static final Pattern cmpdPattern = Pattern.compile("Cmpd[ \t]+([0-9]+)");

   public MgfParser(File file) {
      this.file = file;
   }

   /**
    * Fills a buffer sized to the file's length using a single read call on a 16 MiB buffered
    * stream.
    */
   public final void readFile() {
      try {
         DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(this.file), 16777216));
         // The int cast limits the file to Integer.MAX_VALUE bytes.
         this.data = new byte[(int)this.file.length()];
         stream.read(this.data);
         stream.close();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public final void parseSpectra(ExecutorService executor, String fileName, int threads) {
      try {
         boolean found = false;
         byte[] bytes;
         int length = (bytes = this.data).length;

         byte current;
         int i;
         // look for any '#' comment character
         for(i = 0; i < length; ++i) {
            current = bytes[i];
            if (current == 35) {
               found = true;
               break;
            }
         }

         // The whole buffer is decoded and re-encoded only when a '#' exists. The regex removes
         // each '#' through the first line-break character that follows, so "#note\nBEGIN" becomes
         // "BEGIN".
         if (found) {
            this.data = (new String(this.data, StandardCharsets.UTF_8)).replaceAll("#[^\r\n]*[\r\n]", "").getBytes(StandardCharsets.UTF_8);
         }

         ArrayList offsetList = new ArrayList();
         found = false;

         int j;
         // record the start of the line following each line that begins with 'B' (BEGIN IONS)
         for(i = 0; i < this.data.length; ++i) {
            // found stays set until the next newline, so the recorded offset is the start of the
            // next line. For "BEGIN IONS\nTITLE=", the newline at index 10 records 11.
            if (this.data[i] == 66 && (i == 0 || this.data[i - 1] == 10)) {
               found = true;
            } else if (this.data[i] == 10) {
               if (found) {
                  offsetList.add(i + 1);
               }

               found = false;
            }
         }

         this.spectrumCount = offsetList.size();
         this.offsets = new int[this.spectrumCount];
         this.scanNumbers = new int[this.spectrumCount];
         this.precursorMasses = new double[this.spectrumCount];
         this.charges = new byte[this.spectrumCount];
         this.spectra = new PeptideSource[this.spectrumCount];
         this.retentionTimes = new float[this.spectrumCount];
         this.precursorIntensities = new float[this.spectrumCount];

         for(j = 0; j < this.spectrumCount; ++j) {
            this.offsets[j] = (Integer)offsetList.get(j);
         }

         ArrayList futures = new ArrayList();
         // j holds the task count, which is twice the thread count; the range arithmetic below
         // divides by it.
         j = threads << 1;

         // Each Task handles the half-open index range [startIndex, endIndex) and writes only
         // those slots of the shared arrays, so concurrent tasks never touch the same element.
         class Task implements Runnable {
            MgfParser parser;
            int startIndex;
            int endIndex;

            public final void run() {
               float[] buffer = new float[1024];

               for(int index = this.startIndex; index < this.endIndex; ++index) {
                  int end;
                  // The next spectrum's start offset bounds the scan of this one; the last
                  // spectrum is bounded by the file length instead.
                  if (index == MgfParser.this.spectrumCount - 1) {
                     end = (int)MgfParser.this.file.length();
                  } else {
                     end = MgfParser.this.offsets[index + 1];
                  }

                  ArrayList lineEnds = new ArrayList();
                  boolean hasEquals = false;
                  // lineEnds begins with the block start and then collects the newline position of
                  // each header line. Consecutive entries therefore delimit one header line.
                  lineEnds.add(MgfParser.this.offsets[index]);

                  // header lines contain '='; stop at the first line without one
                  for(int pos = MgfParser.this.offsets[index]; pos < end; ++pos) {
                     if (MgfParser.this.data[pos] != 10) {
                        if (MgfParser.this.data[pos] == 61) {
                           hasEquals = true;
                        }
                     } else {
                        if (!hasEquals) {
                           break;
                        }

                        lineEnds.add(pos);
                        hasEquals = false;
                     }
                  }

                  String title = "";

                  for(int k = 1; k < lineEnds.size(); ++k) {
                     // Each slice starts at the previous line's newline; trim removes that newline
                     // and any carriage return.
                     String line = (new String(MgfParser.this.data, (Integer)lineEnds.get(k - 1), (Integer)lineEnds.get(k) - (Integer)lineEnds.get(k - 1))).trim();
                     if (line.startsWith("TITLE=")) {
                        title = line.substring(6).trim();
                     } else if (line.startsWith("CHARGE=")) {
                        try {
                           // The last character, the sign as in "2+", is cut off, so "CHARGE=2+"
                           // gives 2. Non-numeric text gives charge 0.
                           MgfParser.this.charges[index] = Byte.parseByte(line.substring(7, line.length() - 1));
                        } catch (NumberFormatException e) {
                           MgfParser.this.charges[index] = 0;
                        }
                     } else if (line.startsWith("PEPMASS=")) {
                        // The first whitespace-separated token is the precursor mass; an optional
                        // second token is read as the precursor intensity.
                        MgfParser.this.precursorMasses[index] = Double.parseDouble(line.substring(8).split("[ \t]+")[0]);
                        if (line.substring(8).split("[ \t]+").length > 1) {
                           MgfParser.this.precursorIntensities[index] = Float.parseFloat(line.substring(8).split("[ \t]+")[1]);
                        }
                     } else if (line.startsWith("RTINSECONDS=")) {
                        // Seconds become minutes, so RTINSECONDS=90 stores 1.5.
                        MgfParser.this.retentionTimes[index] = Float.parseFloat(line.substring(12)) / 60.0F;
                     }
                  }

                  // The last recorded newline ends the last header line, so one byte later is
                  // where the first peak line starts.
                  int pos = (Integer)lineEnds.get(lineEnds.size() - 1) + 1;
                  StringBuilder builder = new StringBuilder();

                  // peak lines run until "EN" (END IONS)
                  while(MgfParser.this.data[pos] != 69 || MgfParser.this.data[pos + 1] != 78) {
                     builder.append((char)MgfParser.this.data[pos++]);
                  }

                  String peakText = builder.toString().trim();
                  String[] peakLines;
                  int valueCount;
                  // Two floats are needed per peak line. The per-task buffer doubles until it fits
                  // and is reused for later spectra, so 600 lines (1200 values) grow it from 1024
                  // to 2048.
                  if ((valueCount = (peakLines = peakText.split("[\n\r]+")).length << 1) > buffer.length) {
                     while(buffer.length < valueCount) {
                        buffer = new float[buffer.length << 1];
                     }
                  }

                  for(int k = 0; k < peakLines.length; ++k) {
                     String[] fields;
                     // Only the first two whitespace-separated fields are read: m/z, then
                     // intensity.
                     buffer[k << 1] = Float.parseFloat((fields = peakLines[k].trim().split("[ \t]+"))[0]);
                     buffer[(k << 1) + 1] = Float.parseFloat(fields[1]);
                  }

                  valueCount = peakLines.length << 1;
                  float ionMobility = -1.0F;
                  float[] mzs;
                  float[] intensities;
                  // For Cmpd titles the scan number comes from the digits after "Cmpd". Ion
                  // mobility comes from 1/K0 when present and otherwise stays -1.
                  if (title.startsWith("Cmpd ")) {
                     Matcher matcher;
                     if (!(matcher = MgfParser.cmpdPattern.matcher(title)).find()) {
                        throw new RuntimeException("Could not get the Cmpd number from " + title);
                     }

                     MgfParser.this.scanNumbers[index] = Integer.parseInt(matcher.group(1));
                     if ((matcher = MgfParser.K0Pattern.matcher(title)).find()) {
                        ionMobility = Float.parseFloat(matcher.group(1));
                     }
                  } else {
                     // Other titles need at least four dot-separated parts, and the third part is
                     // the scan number. For example, "run.1234.1234.2" yields 1234.
                     if (title.split("\\.").length <= 3) {
                        throw new RuntimeException("Could not parse the MGF title: " + title);
                     }

                     String[] parts = title.split("\\.");
                     MgfParser.this.scanNumbers[index] = Integer.parseInt(parts[2]);
                  }

                  mzs = new float[valueCount / 2];
                  intensities = new float[valueCount / 2];
                  int peakCount = 0;

                  for(int p = 0; p < valueCount; p += 2) {
                     // A peak is kept only if its intensity exceeds 0.001 and its m/z exceeds 10;
                     // surviving peaks are packed to the front.
                     if (buffer[p + 1] > 0.001 && buffer[p] > 10.0) {
                        mzs[peakCount] = buffer[p];
                        intensities[peakCount++] = buffer[p + 1];
                     }
                  }

                  // The arrays are copied to a shorter length only when some peak was dropped.
                  if (peakCount < mzs.length) {
                     mzs = SpectraSet.truncate(mzs, peakCount);
                     intensities = SpectraSet.truncate(intensities, peakCount);
                  }

                  // The scan number is passed both as an int and as its decimal string.
                  this.parser.spectra[index] = new PeptideSource(fileName, MgfParser.this.scanNumbers[index], "" + MgfParser.this.scanNumbers[index], 0, MgfParser.this.charges[index], (byte)2, MgfParser.this.retentionTimes[index], 0.0D, MgfParser.this.precursorMasses[index], MgfParser.this.precursorIntensities[index], ionMobility, ActivationType.UNKNOWN, "", mzs, intensities, 0.0F, 0.0F, 0);
               }

            }
         }

         Task task;
         for(i = 0; i < threads << 1; ++i) {
            (task = new Task()).parser = this;
            // Long arithmetic keeps i * spectrumCount from overflowing. With 10 spectra and 4
            // tasks the ranges are 0-2, 2-5, 5-7 and 7-10, which cover every index exactly once.
            task.startIndex = (int)((long)i * (long)this.spectrumCount / (long)j);
            task.endIndex = (int)((long)(i + 1) * (long)this.spectrumCount / (long)j);
            futures.add(executor.submit(task));
         }

         Iterator iterator = futures.iterator();

         while(iterator.hasNext()) {
            Future future = (Future)iterator.next();
            // Waits for every task in submission order. A task's failure surfaces here as an
            // ExecutionException, which is rethrown unchanged.
            future.get();
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The cast to T is erased, so any Throwable, checked or not, is thrown as is. The
    * RuntimeException return type lets callers write "throw rethrow(t)" to satisfy the compiler.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
