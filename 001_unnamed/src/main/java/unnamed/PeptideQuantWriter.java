package unnamed;

import com.google.common.base.Joiner;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;

import welvivan.WelviVan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;

public class PeptideQuantWriter {
  private static final Pattern REGEX_3 = Pattern.compile("^(.+)_([0-9]+)$");
  private final String[] sampleNames;
  private final TreeMap<String, String> proteinDirs;
  private final Site[] experimentGroups;
  private final Group[] sampleGroups;
  private final ProteinInfo[] proteinInfos;
  private final int[] runSampleIndex; // sample index for a run file.
  private final String[] runNames;
  private final String outputDir;
  private final Map<Character, Float> lightMasses;
  private final Map<Character, Float> mediumMasses;
  private final Map<Character, Float> heavyMasses;

  public PeptideQuantWriter(TreeMap<String, String> proteinDirs, String outputDir, Map<Character, Float> lightMasses, Map<Character, Float> mediumMasses, Map<Character, Float> heavyMasses) {
    this.proteinDirs = proteinDirs;
    this.outputDir = outputDir;
    this.lightMasses = lightMasses;
    this.mediumMasses = mediumMasses;
    this.heavyMasses = heavyMasses;
    experimentGroups = IndexBuilder.loadIons();
    sampleGroups = IndexBuilder.loadPeptides();
    proteinInfos = IndexBuilder.loadSequences();
    // get the sorted sample names, the keys of proteinDirs.
    sampleNames = proteinDirs.keySet().toArray(new String[0]);
    ObjectIntHashMap indexByRun = new ObjectIntHashMap();
    Set runNameSet = new TreeSet();

    for(RunEntry run : IndexBuilder.runs){
      if(!run.isLibrary){
        int sampleIndex = Arrays.binarySearch(sampleNames, run.group);
        if(sampleIndex < 0){
          Utils.log("Cannot find experiment " + run.group + " from the non-lib experiment index.", "ERROR");
          System.exit(1);
        }
        runNameSet.add(run.name);
        indexByRun.put(run.name, sampleIndex);
      }
    }
    // run file name -> sample index, aligned with the sorted run names in runNames.
    runNames = (String[])runNameSet.toArray(new String[0]);
    runSampleIndex = new int[runNames.length];

    for(int i = 0; i < runNames.length; ++i){
      runSampleIndex[i] = indexByRun.get(runNames[i]);
    }

    // annotation table used by the PTM report.
    Table alleleTable = AlleleTableBuilder.buildTable(experimentGroups, sampleNames);
    if (WelviVan.msstats) { // write the MSstats reports
      writeMsstatsReport(outputDir, false, alleleTable);
      if (!alleleTable.isEmpty()) {
        writeMsstatsReport(outputDir, true, alleleTable);
      }
    }
    Table intensityTable = this.collectMaxIntensities();// row: run name; column: modified peptide@charge@CV@label count@label.
    String[] columns = (String[])intensityTable.columnKeySet().toArray(new String[0]);
    float[][] matrix = MatrixFactory.buildMatrix(intensityTable, runNames, null, null, columns, false);
    this.writePeptideQuant(matrix, columns);
    this.writeModifiedPeptideQuant(matrix, columns);
    this.writeProteinQuant(matrix, columns);
  }

  @lombok.SneakyThrows
  private Table<String, String, Float> collectMaxIntensities() {
    Table table = TreeBasedTable.create();

    for(int i = 0; i < sampleNames.length; ++i) {
      for(RunEntry run : IndexBuilder.runsByName.get(sampleNames[i])) {
        String path = this.proteinDirs.get(sampleNames[i]) + File.separator + run.name + "_ion_label_quant.tsv";
        TsvParserSettings settings = new TsvParserSettings();
        settings.setMaxCharsPerColumn(-1);
        settings.setLineSeparatorDetectionEnabled(true);
        settings.setHeaderExtractionEnabled(true);
        settings.getFormat().setComment('\u0000');
        settings.setMaxColumns(Utils.countColumns(path, "\t"));
        settings.trimValues(true);
        TsvParser parser = new TsvParser(settings);

        for(Record record : parser.parseAllRecords(new File(path))) {
          String key = record.getString("Modified Peptide") + "@" + record.getString("Charge") + "@" + record.getString("Compensation Voltage") + "@" + record.getInt("Label Count");
          float intensity;
          if(this.lightMasses != null) {
            intensity = Utils.getFloat(record, "Light Intensity", Float.NaN);
            if(!Float.isNaN(intensity) && intensity > 0.0F) {
              Float previous = (Float)table.get(run.name, key + "@L");
              if(previous == null || previous < intensity) {
                table.put(run.name, key + "@L", Float.valueOf(intensity));
              }
            }
          }

          if(this.mediumMasses != null) {
            intensity = Utils.getFloat(record, "Medium Intensity", Float.NaN);
            if(!Float.isNaN(intensity) && intensity > 0.0F) {
              Float previous = (Float)table.get(run.name, key + "@M");
              if(previous == null || previous < intensity) {
                table.put(run.name, key + "@M", Float.valueOf(intensity));
              }
            }
          }

          if(this.heavyMasses != null) {
            intensity = Utils.getFloat(record, "Heavy Intensity", Float.NaN);
            if(!Float.isNaN(intensity) && intensity > 0.0F) {
              Float previous = (Float)table.get(run.name, key + "@H");
              if(previous == null || previous < intensity) {
                table.put(run.name, key + "@H", Float.valueOf(intensity));
              }
            }
          }
        }

        parser.stopParsing();
      }
    }

    return table;
  }

  private void writePeptideQuant(float[][] matrix, String[] columns){
    try{
      // read the input files
      Map peptideRecordMap = new HashMap();
      TreeMap ionRecordMap = new TreeMap();

      for(int sampleIndex = 0; sampleIndex < sampleNames.length; ++sampleIndex) {
        for(RunEntry run : IndexBuilder.runsByName.get(sampleNames[sampleIndex])) {
          int runIndex = Arrays.binarySearch(runNames, run.name);
          String path = this.proteinDirs.get(sampleNames[sampleIndex]) + File.separator + run.name + "_ion_label_quant.tsv";
          TsvParserSettings settings = new TsvParserSettings();
          settings.setMaxCharsPerColumn(-1);
          settings.setLineSeparatorDetectionEnabled(true);
          settings.setHeaderExtractionEnabled(true);
          settings.getFormat().setComment('\u0000');
          settings.setMaxColumns(Utils.countColumns(path, "\t"));
          settings.trimValues(true);
          TsvParser parser = new TsvParser(settings);

          for(Record record : parser.parseAllRecords(new File(path))) {// construct an IonRecord.
            String key = record.getString("Modified Peptide") + "@" + record.getString("Charge") + "@" + record.getString("Compensation Voltage") + "@" + record.getInt("Label Count");
            float light = Float.NaN;
            float medium = Float.NaN;
            float heavy = Float.NaN;
            if(this.lightMasses != null) {
              int i = Arrays.binarySearch(columns, key + "@L");
              if(i >= 0) {
                light = matrix[runIndex][i];
                if(light <= 0.0F) {
                  light = Float.NaN;
                }
              }
            }

            if(this.mediumMasses != null) {
              int i = Arrays.binarySearch(columns, key + "@M");
              if(i >= 0) {
                medium = matrix[runIndex][i];
                if(medium <= 0.0F) {
                  medium = Float.NaN;
                }
              }
            }

            if(this.heavyMasses != null) {
              int i = Arrays.binarySearch(columns, key + "@H");
              if(i >= 0) {
                heavy = matrix[runIndex][i];
                if(heavy <= 0.0F) {
                  heavy = Float.NaN;
                }
              }
            }

            IonRecord[] ionRecords = (IonRecord[])ionRecordMap.get(key);
            if(ionRecords == null) {
              ionRecords = new IonRecord[this.sampleNames.length];
            }

            IonRecord ionRecord = new IonRecord(light, medium, heavy, Utils.getDouble(record, "Log2 Ratio ML", Double.NaN), Utils.getDouble(record, "Log2 Ratio HL", Double.NaN), Utils.getDouble(record, "Log2 Ratio HM", Double.NaN), Utils.getFloat(record, "Pearson Correlation LM", Float.NaN), Utils.getFloat(record, "Pearson Correlation LH", Float.NaN), Utils.getFloat(record, "Pearson Correlation MH", Float.NaN), Utils.getFloat(record, "Light Apex Retention Time", Float.NaN), Utils.getFloat(record, "Medium Apex Retention Time", Float.NaN), Utils.getFloat(record, "Heavy Apex Retention Time", Float.NaN), Utils.getFloat(record, "Light Apex Ion Mobility", Float.NaN), Utils.getFloat(record, "Medium Apex Ion Mobility", Float.NaN), Utils.getFloat(record, "Heavy Apex Ion Mobility", Float.NaN), Utils.toMatchType(Utils.getString(record, "Light Match Type")), Utils.toMatchType(Utils.getString(record, "Medium Match Type")), Utils.toMatchType(Utils.getString(record, "Heavy Match Type")));
            if(ionRecords[sampleIndex] == null || ionRecords[sampleIndex].compareWith(ionRecord) < 0) {
              ionRecords[sampleIndex] = ionRecord;
            }

            ionRecordMap.put(key, ionRecords);
            PeptideRecord peptideRecord = new PeptideRecord(Utils.getString(record, "Peptide Sequence"), Utils.getString(record, "Charge"), record.getInt("Peptide Length"), record.getInt("Label Count"), Utils.getString(record, "Light Modified Peptide"), Utils.getString(record, "Medium Modified Peptide"), Utils.getString(record, "Heavy Modified Peptide"), Utils.getString(record, "Protein"), Utils.getString(record, "Protein ID"), Utils.getString(record, "Entry Name"), Utils.getString(record, "Gene"), Utils.getString(record, "Protein Description"), Utils.getString(record, "Mapped Genes"), Utils.getString(record, "Mapped Proteins"));
            String peptideKey = record.getString("Modified Peptide") + "@" + record.getInt("Label Count");
            if(peptideRecordMap.containsKey(peptideKey)) {
              ((PeptideRecord)peptideRecordMap.get(peptideKey)).mergeFrom(peptideRecord);
            } else {
              peptideRecordMap.put(peptideKey, peptideRecord);
            }
          }

          parser.stopParsing();
        }
      }

      BufferedWriter out = new BufferedWriter(new FileWriter(this.outputDir + "/combined_ion_label_quant.tsv"));
      // Write the header
      String header = "Peptide Sequence\tModified Peptide\tPeptide Length\tCharge\tCompensation Voltage\tLabel Count";
      out.write(header);
      Iterator names;
      if(this.lightMasses != null) {
        out.write("\tLight Modified Peptide");
      }

      if(this.mediumMasses != null) {
        out.write("\tMedium Modified Peptide");
      }

      if(this.heavyMasses != null) {
        out.write("\tHeavy Modified Peptide");
      }

      if(this.lightMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Light Intensity")) {
          ;
        }
      }

      if(this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Medium Intensity")) {
          ;
        }
      }

      if(this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Heavy Intensity")) {
          ;
        }
      }

      if(this.lightMasses != null && this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Log2 Ratio ML")) {
          ;
        }
      }

      if(this.lightMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Log2 Ratio HL")) {
          ;
        }
      }

      if(this.mediumMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Log2 Ratio HM")) {
          ;
        }
      }

      if(this.lightMasses != null && this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Pearson Correlation LM")) {
          ;
        }
      }

      if(this.lightMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Pearson Correlation LH")) {
          ;
        }
      }

      if(this.mediumMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Pearson Correlation MH")) {
          ;
        }
      }

      if(this.lightMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Light Apex Retention Time")) {
          ;
        }
      }

      if(this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Medium Apex Retention Time")) {
          ;
        }
      }

      if(this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Heavy Apex Retention Time")) {
          ;
        }
      }

      if(!WelviVan.noIonMobility) {
        if(this.lightMasses != null) {
          for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Light Apex Ion Mobility")) {
            ;
          }
        }

        if(this.mediumMasses != null) {
          for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Medium Apex Ion Mobility")) {
            ;
          }
        }

        if(this.heavyMasses != null) {
          for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Heavy Apex Ion Mobility")) {
            ;
          }
        }
      }

      if(this.lightMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Light Match Type")) {
          ;
        }
      }

      if(this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Medium Match Type")) {
          ;
        }
      }

      if(this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Heavy Match Type")) {
          ;
        }
      }

      out.write("\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins\n");

      for(Map.Entry outputEntry : (Set<Map.Entry>)ionRecordMap.entrySet()) {
        String[] parts = ((String)outputEntry.getKey()).split("@");
        String modifiedPeptide = parts[0];
        int charge = Integer.parseInt(parts[1]);
        int compensationVoltage = Integer.parseInt(parts[2]);
        PeptideRecord outputRecord = (PeptideRecord)peptideRecordMap.get(modifiedPeptide + "@" + Integer.parseInt(parts[3]));
        if(outputRecord == null) {
          Utils.log("Cannot find the record for peptide " + (String)outputEntry.getKey(), "WARNING");
          continue;
        }

        out.write(outputRecord.peptideSequence + "\t" + modifiedPeptide + "\t" + outputRecord.peptideLength + "\t" + charge + "\t" + compensationVoltage + "\t" + outputRecord.labelCount);
        if(this.lightMasses != null) {
          out.write("\t" + outputRecord.lightModifiedPeptide);
        }

        if(this.mediumMasses != null) {
          out.write("\t" + outputRecord.mediumModifiedPeptide);
        }

        if(this.heavyMasses != null) {
          out.write("\t" + outputRecord.heavyModifiedPeptide);
        }

        if(this.lightMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.lightIntensity)?"":Float.valueOf(ionRecord.lightIntensity)));
          }
        }

        if(this.mediumMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.mediumIntensity)?"":Float.valueOf(ionRecord.mediumIntensity)));
          }
        }

        if(this.heavyMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.heavyIntensity)?"":Float.valueOf(ionRecord.heavyIntensity)));
          }
        }

        if(this.lightMasses != null && this.mediumMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Double.isNaN(ionRecord.log2RatioML)?"":Double.valueOf(ionRecord.log2RatioML)));
          }
        }

        if(this.lightMasses != null && this.heavyMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Double.isNaN(ionRecord.log2RatioHL)?"":Double.valueOf(ionRecord.log2RatioHL)));
          }
        }

        if(this.mediumMasses != null && this.heavyMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Double.isNaN(ionRecord.log2RatioHM)?"":Double.valueOf(ionRecord.log2RatioHM)));
          }
        }

        if(this.lightMasses != null && this.mediumMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.pearsonLM)?"":Float.valueOf(ionRecord.pearsonLM)));
          }
        }

        if(this.lightMasses != null && this.heavyMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.pearsonLH)?"":Float.valueOf(ionRecord.pearsonLH)));
          }
        }

        if(this.mediumMasses != null && this.heavyMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.pearsonMH)?"":Float.valueOf(ionRecord.pearsonMH)));
          }
        }

        if(this.lightMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.lightApexRetentionTime)?"":Float.valueOf(ionRecord.lightApexRetentionTime)));
          }
        }

        if(this.mediumMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.mediumApexRetentionTime)?"":Float.valueOf(ionRecord.mediumApexRetentionTime)));
          }
        }

        if(this.heavyMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.heavyApexRetentionTime)?"":Float.valueOf(ionRecord.heavyApexRetentionTime)));
          }
        }

        if(!WelviVan.noIonMobility) {
          if(this.lightMasses != null) {
            for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
              IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
              out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.lightApexIonMobility)?"":Float.valueOf(ionRecord.lightApexIonMobility)));
            }
          }

          if(this.mediumMasses != null) {
            for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
              IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
              out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.mediumApexIonMobility)?"":Float.valueOf(ionRecord.mediumApexIonMobility)));
            }
          }

          if(this.heavyMasses != null) {
            for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
              IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
              out.write(ionRecord == null?"\t":"\t" + (Float.isNaN(ionRecord.heavyApexIonMobility)?"":Float.valueOf(ionRecord.heavyApexIonMobility)));
            }
          }
        }

        if(this.lightMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\tunmatched":"\t" + Utils.matchTypeName(ionRecord.lightMatchType));
          }
        }

        if(this.mediumMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\tunmatched":"\t" + Utils.matchTypeName(ionRecord.mediumMatchType));
          }
        }

        if(this.heavyMasses != null) {
          for(int i = 0; i < ((IonRecord[])outputEntry.getValue()).length; ++i) {
            IonRecord ionRecord = ((IonRecord[])outputEntry.getValue())[i];
            out.write(ionRecord == null?"\tunmatched":"\t" + Utils.matchTypeName(ionRecord.heavyMatchType));
          }
        }

        out.write("\t" + outputRecord.protein + "\t" + outputRecord.proteinId + "\t" + outputRecord.entryName + "\t" + outputRecord.gene + "\t" + outputRecord.proteinDescription + "\t" + outputRecord.mappedGenes + "\t" + outputRecord.mappedProteins + "\n");
      }

      out.close();
    } catch (Throwable reference) {
      throw rethrowUnchecked(reference);
    }
  }

  private void writeModifiedPeptideQuant(float[][] matrix, String[] columns){
    try{
      Set keySet = new TreeSet();

      for(int sampleIndex = 0; sampleIndex < sampleNames.length; ++sampleIndex) {
        for(RunEntry run : IndexBuilder.runsByName.get(sampleNames[sampleIndex])) {
          String path = this.proteinDirs.get(sampleNames[sampleIndex]) + File.separator + run.name + "_modified_peptide_label_quant.tsv";
          TsvParserSettings settings = new TsvParserSettings();
          settings.setMaxCharsPerColumn(-1);
          settings.setLineSeparatorDetectionEnabled(true);
          settings.setHeaderExtractionEnabled(true);
          settings.getFormat().setComment('\u0000');
          settings.setMaxColumns(Utils.countColumns(path, "\t"));
          settings.trimValues(true);
          TsvParser parser = new TsvParser(settings);

          for(Record record : parser.parseAllRecords(new File(path))) {
            String key = record.getString("Modified Peptide") + "@" + record.getInt("Label Count");
            if(this.lightMasses != null) {
              keySet.add(key + "@L");
            }

            if(this.mediumMasses != null) {
              keySet.add(key + "@M");
            }

            if(this.heavyMasses != null) {
              keySet.add(key + "@H");
            }
          }

          parser.stopParsing();
        }
      }

      // build the per-sample ion intensities of each modified peptide and label
      String[] rowKeys = (String[])keySet.toArray(new String[0]);
      IntFloatHashMap[][] maps = new IntFloatHashMap[rowKeys.length][this.sampleNames.length]; // ion column index -> highest intensity.

      for(int i = 0; i < matrix.length; ++i) {
        for(int column = 0; column < matrix[0].length; ++column) {
          if(matrix[i][column] > 0.0F) {
            int row = findIonRow(rowKeys, columns[column]);
            int sampleIndex = this.runSampleIndex[i];
            IntFloatHashMap map = maps[row][sampleIndex];
            if(map == null) {
              map = new IntFloatHashMap();
              map.put(column, matrix[i][column]);
              maps[row][sampleIndex] = map;
            } else if(matrix[i][column] > map.getIfAbsent(column, 0.0F)) {
              map.put(column, matrix[i][column]);
            }
          }
        }
      }

      // solve the intensities of each modified peptide and label
      float[][] solvedIntensities = new float[rowKeys.length][this.sampleNames.length];
      float[][] maxLfqIntensities = null;
      MaxLfqSolver.solve(maps, solvedIntensities, rowKeys, sampleNames);
      if(WelviVan.maxLfq){
        maxLfqIntensities = new float[rowKeys.length][this.sampleNames.length];
        MaxLfqSolver.solveIntensities(maps, maxLfqIntensities, sampleNames);
      }

      Map peptideRecordMap = new HashMap();
      TreeMap modPeptideRecordMap = new TreeMap();

      for(int fileIndex = 0; fileIndex < this.sampleNames.length; ++fileIndex) {
        for(RunEntry run : IndexBuilder.runsByName.get(this.sampleNames[fileIndex])) {
          String path = this.proteinDirs.get(this.sampleNames[fileIndex]) + File.separator + run.name + "_modified_peptide_label_quant.tsv";
          TsvParserSettings settings = new TsvParserSettings();
          settings.setMaxCharsPerColumn(-1);
          settings.setLineSeparatorDetectionEnabled(true);
          settings.setHeaderExtractionEnabled(true);
          settings.getFormat().setComment('\u0000');
          settings.setMaxColumns(Utils.countColumns(path, "\t"));
          settings.trimValues(true);
          TsvParser parser = new TsvParser(settings);

          for(Record record : parser.parseAllRecords(new File(path))) {
            String key = record.getString("Modified Peptide") + "@" + record.getInt("Label Count");
            ModifiedPeptideRecord[] modp = (ModifiedPeptideRecord[])modPeptideRecordMap.get(key);
            if(modp == null) {
              modp = new ModifiedPeptideRecord[this.sampleNames.length];
            }

            if(modp[fileIndex] == null) {
              modp[fileIndex] = new ModifiedPeptideRecord();
            }

            modp[fileIndex].addLog2RatioML(Utils.getDouble(record, "Log2 Ratio ML", Double.NaN));
            modp[fileIndex].addLog2RatioHL(Utils.getDouble(record, "Log2 Ratio HL", Double.NaN));
            modp[fileIndex].addLog2RatioHM(Utils.getDouble(record, "Log2 Ratio HM", Double.NaN));
            modp[fileIndex].updateBestPearsonLM(Utils.getFloat(record, "Best Pearson Correlation LM", Float.NaN));
            modp[fileIndex].updateBestPearsonLH(Utils.getFloat(record, "Best Pearson Correlation LH", Float.NaN));
            modp[fileIndex].updateBestPearsonMH(Utils.getFloat(record, "Best Pearson Correlation MH", Float.NaN));
            modp[fileIndex].updateLightMatchType(Utils.toMatchType(Utils.getString(record, "Light Match Type")));
            modp[fileIndex].updateMediumMatchType(Utils.toMatchType(Utils.getString(record, "Medium Match Type")));
            modp[fileIndex].updateHeavyMatchType(Utils.toMatchType(Utils.getString(record, "Heavy Match Type")));
            modPeptideRecordMap.put(key, modp);
            PeptideRecord peptideRecord = new PeptideRecord(Utils.getString(record, "Peptide Sequence"), Utils.getString(record, "Charges"), record.getInt("Peptide Length"), record.getInt("Label Count"), Utils.getString(record, "Light Modified Peptide"), Utils.getString(record, "Medium Modified Peptide"), Utils.getString(record, "Heavy Modified Peptide"), Utils.getString(record, "Protein"), Utils.getString(record, "Protein ID"), Utils.getString(record, "Entry Name"), Utils.getString(record, "Gene"), Utils.getString(record, "Protein Description"), Utils.getString(record, "Mapped Genes"), Utils.getString(record, "Mapped Proteins"));
            if(peptideRecordMap.containsKey(key)) {
              ((PeptideRecord)peptideRecordMap.get(key)).mergeFrom(peptideRecord);
            } else {
              peptideRecordMap.put(key, peptideRecord);
            }
          }

          parser.stopParsing();
        }
      }

      BufferedWriter out = new BufferedWriter(new FileWriter(this.outputDir + "/combined_modified_peptide_label_quant.tsv"));
      // Write the header
      String header = "Peptide Sequence\tModified Peptide\tPeptide Length\tCharges\tLabel Count";
      out.write(header);
      if(this.lightMasses != null) {
        out.write("\tLight Modified Peptide");
      }

      if(this.mediumMasses != null) {
        out.write("\tMedium Modified Peptide");
      }

      if(this.heavyMasses != null) {
        out.write("\tHeavy Modified Peptide");
      }

      Iterator names;
      if(this.lightMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Light Intensity")) {
          ;
        }
      }

      if(this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Medium Intensity")) {
          ;
        }
      }

      if(this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Heavy Intensity")) {
          ;
        }
      }

      if(WelviVan.maxLfq) {
        if(this.lightMasses != null) {
          for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Light MaxLFQ Intensity")) {
            ;
          }
        }

        if(this.mediumMasses != null) {
          for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Medium MaxLFQ Intensity")) {
            ;
          }
        }

        if(this.heavyMasses != null) {
          for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Heavy MaxLFQ Intensity")) {
            ;
          }
        }
      }

      if(this.lightMasses != null && this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Log2 Ratio ML")) {
          ;
        }
      }

      if(this.lightMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Log2 Ratio HL")) {
          ;
        }
      }

      if(this.mediumMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Log2 Ratio HM")) {
          ;
        }
      }

      if(this.lightMasses != null && this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Best Pearson Correlation LM")) {
          ;
        }
      }

      if(this.lightMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Best Pearson Correlation LH")) {
          ;
        }
      }

      if(this.mediumMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Best Pearson Correlation MH")) {
          ;
        }
      }

      if(this.lightMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Light Match Type")) {
          ;
        }
      }

      if(this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Medium Match Type")) {
          ;
        }
      }

      if(this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Heavy Match Type")) {
          ;
        }
      }

      out.write("\tProtein\tProtein ID\tEntry Name\tGene\tProtein Description\tMapped Genes\tMapped Proteins\n");

      for(Map.Entry entry : (Set<Map.Entry>)modPeptideRecordMap.entrySet()) {
        PeptideRecord outputRecord = (PeptideRecord)peptideRecordMap.get(entry.getKey());
        if(outputRecord == null) {
          Utils.log("Cannot find the record for peptide " + (String)entry.getKey(), "WARNING");
          continue;
        }

        out.write(outputRecord.peptideSequence + "\t" + ((String)entry.getKey()).split("@")[0] + "\t" + outputRecord.peptideLength + "\t" + Joiner.on(";").join(outputRecord.charges) + "\t" + outputRecord.labelCount);
        if(this.lightMasses != null) {
          out.write("\t" + outputRecord.lightModifiedPeptide);
        }

        if(this.mediumMasses != null) {
          out.write("\t" + outputRecord.mediumModifiedPeptide);
        }

        if(this.heavyMasses != null) {
          out.write("\t" + outputRecord.heavyModifiedPeptide);
        }

        int r;
        int i;
        if(this.lightMasses != null) {
          r = Arrays.binarySearch(rowKeys, (String)entry.getKey() + "@L");
          if(r < 0) {
            for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
              out.write("\t");
            }
          } else {
            for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
              float m = solvedIntensities[r][i];
              out.write(m > 0.0F?"\t" + m:"\t");
            }
          }
        }

        if(this.mediumMasses != null) {
          r = Arrays.binarySearch(rowKeys, (String)entry.getKey() + "@M");
          if(r < 0) {
            for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
              out.write("\t");
            }
          } else {
            for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
              float m = solvedIntensities[r][i];
              out.write(m > 0.0F?"\t" + m:"\t");
            }
          }
        }

        if(this.heavyMasses != null) {
          r = Arrays.binarySearch(rowKeys, (String)entry.getKey() + "@H");
          if(r < 0) {
            for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
              out.write("\t");
            }
          } else {
            for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
              float m = solvedIntensities[r][i];
              out.write(m > 0.0F?"\t" + m:"\t");
            }
          }
        }

        if(WelviVan.maxLfq) {
          if(this.lightMasses != null) {
            r = Arrays.binarySearch(rowKeys, (String)entry.getKey() + "@L");
            if(r < 0) {
              for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
                out.write("\t");
              }
            } else {
              for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
                float m = maxLfqIntensities[r][i];
                out.write(m > 0.0F?"\t" + m:"\t");
              }
            }
          }

          if(this.mediumMasses != null) {
            r = Arrays.binarySearch(rowKeys, (String)entry.getKey() + "@M");
            if(r < 0) {
              for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
                out.write("\t");
              }
            } else {
              for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
                float m = maxLfqIntensities[r][i];
                out.write(m > 0.0F?"\t" + m:"\t");
              }
            }
          }

          if(this.heavyMasses != null) {
            r = Arrays.binarySearch(rowKeys, (String)entry.getKey() + "@H");
            if(r < 0) {
              for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
                out.write("\t");
              }
            } else {
              for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
                float m = maxLfqIntensities[r][i];
                out.write(m > 0.0F?"\t" + m:"\t");
              }
            }
          }
        }

        if(this.lightMasses != null && this.mediumMasses != null) {
          for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
            ModifiedPeptideRecord modifiedRecord = ((ModifiedPeptideRecord[])entry.getValue())[i];
            out.write("\t");
            if(modifiedRecord != null) {
              double median = modifiedRecord.medianOfLog2RatioML();
              if(!Double.isNaN(median)) {
                out.write("" + median);
              }
            }
          }
        }

        if(this.lightMasses != null && this.heavyMasses != null) {
          for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
            ModifiedPeptideRecord modifiedRecord = ((ModifiedPeptideRecord[])entry.getValue())[i];
            out.write("\t");
            if(modifiedRecord != null) {
              double median = modifiedRecord.medianOfLog2RatioHL();
              if(!Double.isNaN(median)) {
                out.write("" + median);
              }
            }
          }
        }

        if(this.mediumMasses != null && this.heavyMasses != null) {
          for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
            ModifiedPeptideRecord modifiedRecord = ((ModifiedPeptideRecord[])entry.getValue())[i];
            out.write("\t");
            if(modifiedRecord != null) {
              double median = modifiedRecord.medianOfLog2RatioHM();
              if(!Double.isNaN(median)) {
                out.write("" + median);
              }
            }
          }
        }

        if(this.lightMasses != null && this.mediumMasses != null) {
          for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
            ModifiedPeptideRecord modifiedRecord2 = ((ModifiedPeptideRecord[])entry.getValue())[i];
            out.write(modifiedRecord2 == null?"\t":"\t" + (Float.isNaN(modifiedRecord2.getBestPearsonLM())?"":Float.valueOf(modifiedRecord2.getBestPearsonLM())));
          }
        }

        if(this.lightMasses != null && this.heavyMasses != null) {
          for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
            ModifiedPeptideRecord modifiedRecord2 = ((ModifiedPeptideRecord[])entry.getValue())[i];
            out.write(modifiedRecord2 == null?"\t":"\t" + (Float.isNaN(modifiedRecord2.getBestPearsonLH())?"":Float.valueOf(modifiedRecord2.getBestPearsonLH())));
          }
        }

        if(this.mediumMasses != null && this.heavyMasses != null) {
          for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
            ModifiedPeptideRecord modifiedRecord2 = ((ModifiedPeptideRecord[])entry.getValue())[i];
            out.write(modifiedRecord2 == null?"\t":"\t" + (Float.isNaN(modifiedRecord2.getBestPearsonMH())?"":Float.valueOf(modifiedRecord2.getBestPearsonMH())));
          }
        }

        if(this.lightMasses != null) {
          for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
            ModifiedPeptideRecord modifiedRecord2 = ((ModifiedPeptideRecord[])entry.getValue())[i];
            out.write(modifiedRecord2 == null?"\tunmatched":"\t" + Utils.matchTypeName(modifiedRecord2.lightMatchType));
          }
        }

        if(this.mediumMasses != null) {
          for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
            ModifiedPeptideRecord modifiedRecord2 = ((ModifiedPeptideRecord[])entry.getValue())[i];
            out.write(modifiedRecord2 == null?"\tunmatched":"\t" + Utils.matchTypeName(modifiedRecord2.mediumMatchType));
          }
        }

        if(this.heavyMasses != null) {
          for(i = 0; i < ((ModifiedPeptideRecord[])entry.getValue()).length; ++i) {
            ModifiedPeptideRecord modifiedRecord2 = ((ModifiedPeptideRecord[])entry.getValue())[i];
            out.write(modifiedRecord2 == null?"\tunmatched":"\t" + Utils.matchTypeName(modifiedRecord2.heavyMatchType));
          }
        }

        out.write("\t" + outputRecord.protein + "\t" + outputRecord.proteinId + "\t" + outputRecord.entryName + "\t" + outputRecord.gene + "\t" + outputRecord.proteinDescription + "\t" + outputRecord.mappedGenes + "\t" + outputRecord.mappedProteins + "\n");
      }

      out.close();
    } catch (Throwable reference) {
      throw rethrowUnchecked(reference);
    }
  }

  private void writeProteinQuant(float[][] matrix, String[] columns){
    try{
      Multimap proteinIonColumns = HashMultimap.create();

      for(int sampleIndex = 0; sampleIndex < this.sampleNames.length; ++sampleIndex) {
        for(RunEntry run : IndexBuilder.runsByName.get(this.sampleNames[sampleIndex])) {
          String path = this.proteinDirs.get(this.sampleNames[sampleIndex]) + File.separator + run.name + "_ion_label_quant.tsv";
          TsvParserSettings settings = new TsvParserSettings();
          settings.setMaxCharsPerColumn(-1);
          settings.setLineSeparatorDetectionEnabled(true);
          settings.setHeaderExtractionEnabled(true);
          settings.getFormat().setComment('\u0000');
          settings.setMaxColumns(Utils.countColumns(path, "\t"));
          settings.trimValues(true);
          TsvParser parser = new TsvParser(settings);

          for(Record record : parser.parseAllRecords(new File(path))) {
            String key = record.getString("Modified Peptide") + "@" + record.getString("Charge") + "@" + record.getString("Compensation Voltage") + "@" + record.getInt("Label Count");
            int i;
            if(this.lightMasses != null) {
              i = Arrays.binarySearch(columns, key + "@L");
              if(i >= 0) {
                proteinIonColumns.put(record.getString("Protein") + "@L", Integer.valueOf(i));
              }
            }

            if(this.mediumMasses != null) {
              i = Arrays.binarySearch(columns, key + "@M");
              if(i >= 0) {
                proteinIonColumns.put(record.getString("Protein") + "@M", Integer.valueOf(i));
              }
            }

            if(this.heavyMasses != null) {
              i = Arrays.binarySearch(columns, key + "@H");
              if(i >= 0) {
                proteinIonColumns.put(record.getString("Protein") + "@H", Integer.valueOf(i));
              }
            }
          }

          parser.stopParsing();
        }
      }

      // Convert protein@label -> ion column multimap into a set of ion columns per sorted protein key.
      String[] proteinKeys = (String[])proteinIonColumns.keySet().toArray(new String[0]);
      Set[] proteinSets = new Set[proteinKeys.length]; // ion column indices for each protein key
      Arrays.parallelSort(proteinKeys);

      for(Map.Entry e : (Collection<Map.Entry>)proteinIonColumns.entries()) {
        int keyIndex = Arrays.binarySearch(proteinKeys, e.getKey());
        Set set = proteinSets[keyIndex];
        if(set == null) {
          set = new HashSet();
          set.add(e.getValue());
          proteinSets[keyIndex] = set;
        } else {
          set.add(e.getValue());
        }
      }

      // Get a sub-matrix for each protein from the ion matrix
      HashBasedTable table = HashBasedTable.create();
      HashMultimap columnRowMap = HashMultimap.create();
      float[][] solvedIntensities = new float[proteinKeys.length][this.sampleNames.length];
      int[][] columnIndices = new int[proteinKeys.length][this.sampleNames.length];
      accumulateIonIndices(proteinSets, table, columnRowMap, matrix, runSampleIndex, sampleNames);
      MaxLfqSolver.solveFromTable(table, columnRowMap, solvedIntensities, columnIndices, sampleNames);

      float[][] maxLfqIntensities = null;
      if(WelviVan.maxLfq){
        maxLfqIntensities = new float[proteinKeys.length][this.sampleNames.length];
        int[][] maxLfqColumnIndices = new int[proteinKeys.length][this.sampleNames.length];
        IntFloatHashMap[][] intensityMaps = new IntFloatHashMap[proteinSets.length][this.sampleNames.length];
        ExecutorService executor = Executors.newFixedThreadPool(WelviVan.threads);
        int numBlocks = Math.min(WelviVan.threads * 8, proteinSets.length);
        fillIntensityMaps(proteinSets, intensityMaps, matrix, runSampleIndex);
        MaxLfqSolver.solveParallel(intensityMaps, maxLfqIntensities, maxLfqColumnIndices, executor, numBlocks, sampleNames);

        executor.shutdown();
        if(!executor.awaitTermination(10L, TimeUnit.SECONDS)) {
          executor.shutdownNow();
          if(!executor.awaitTermination(10L, TimeUnit.SECONDS)) {
            throw new InterruptedException("Thread pool did not terminate normally.");
          }
        }
      }

      Map peptideRecordMap = new HashMap();
      TreeMap ratioMap = new TreeMap();

      for(int sampleIndex = 0; sampleIndex < this.sampleNames.length; ++sampleIndex) {
        for(RunEntry run : IndexBuilder.runsByName.get(this.sampleNames[sampleIndex])) {
          String path = this.proteinDirs.get(this.sampleNames[sampleIndex]) + File.separator + run.name + "_protein_label_quant.tsv";
          TsvParserSettings settings = new TsvParserSettings();
          settings.setMaxCharsPerColumn(-1);
          settings.setLineSeparatorDetectionEnabled(true);
          settings.setHeaderExtractionEnabled(true);
          settings.getFormat().setComment('\u0000');
          settings.setMaxColumns(Utils.countColumns(path, "\t"));
          settings.trimValues(true);
          TsvParser parser = new TsvParser(settings);

          for(Record record : parser.parseAllRecords(new File(path))) {
            String key = record.getString("Protein");
            ProteinRecord[] ratios = (ProteinRecord[])ratioMap.get(key);
            if(ratios == null) {
              ratios = new ProteinRecord[this.sampleNames.length];
            }

            if(ratios[sampleIndex] == null) {
              ratios[sampleIndex] = new ProteinRecord();
            }

            ratios[sampleIndex].addMedianLog2RatioML(Utils.getDouble(record, "Median Log2 Ratios ML", Double.NaN));
            ratios[sampleIndex].addMedianLog2RatioHL(Utils.getDouble(record, "Median Log2 Ratios HL", Double.NaN));
            ratios[sampleIndex].addMedianLog2RatioHM(Utils.getDouble(record, "Median Log2 Ratios HM", Double.NaN));
            ratios[sampleIndex].addRatioML(Utils.getInt(record, "Ratios ML", 0));
            ratios[sampleIndex].addRatioHL(Utils.getInt(record, "Ratios HL", 0));
            ratios[sampleIndex].addRatioHM(Utils.getInt(record, "Ratios HM", 0));
            ratioMap.put(key, ratios);
            PeptideRecord peptideRecord = new PeptideRecord((String)null, "", 0, 0, (String)null, (String)null, (String)null, Utils.getString(record, "Protein"), Utils.getString(record, "Protein ID"), Utils.getString(record, "Entry Name"), Utils.getString(record, "Gene"), Utils.getString(record, "Protein Description"), (String)null, (String)null);
            if(!peptideRecordMap.containsKey(key)) {
              peptideRecordMap.put(key, peptideRecord);
            }
          }

          parser.stopParsing();
        }
      }

      BufferedWriter out = new BufferedWriter(new FileWriter(this.outputDir + "/combined_protein_label_quant.tsv"));
      // Write the header
      String header = "Protein\tProtein ID\tEntry Name\tGene\tProtein Description";
      out.write(header);
      Iterator names;
      if(this.lightMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Light Intensity")) {
          ;
        }
      }

      if(this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Medium Intensity")) {
          ;
        }
      }

      if(this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Heavy Intensity")) {
          ;
        }
      }

      if(WelviVan.maxLfq){
        if(this.lightMasses != null) {
          for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Light MaxLFQ Intensity")) {
            ;
          }
        }

        if(this.mediumMasses != null) {
          for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Medium MaxLFQ Intensity")) {
            ;
          }
        }

        if(this.heavyMasses != null) {
          for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Heavy MaxLFQ Intensity")) {
            ;
          }
        }
      }

      if(this.lightMasses != null && this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Ratios ML")) {
          ;
        }
      }

      if(this.lightMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Ratios HL")) {
          ;
        }
      }

      if(this.mediumMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Ratios HM")) {
          ;
        }
      }

      if(this.lightMasses != null && this.mediumMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Median Log2 Ratios ML")) {
          ;
        }
      }

      if(this.lightMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Median Log2 Ratios HL")) {
          ;
        }
      }

      if(this.mediumMasses != null && this.heavyMasses != null) {
        for(names = this.proteinDirs.keySet().iterator(); names.hasNext(); out.write("\t" + (String)names.next() + " Median Log2 Ratios HM")) {
          ;
        }
      }

      out.write("\n");

      for(Map.Entry outputEntry : (Set<Map.Entry>)ratioMap.entrySet()) {
        PeptideRecord peptideRecord = (PeptideRecord)peptideRecordMap.get(outputEntry.getKey());
        if(peptideRecord == null) {
          Utils.log("Cannot find the record for protein " + (String)outputEntry.getKey(), "WARNING");
          continue;
        }

        out.write(peptideRecord.protein + "\t" + peptideRecord.proteinId + "\t" + peptideRecord.entryName + "\t" + peptideRecord.gene + "\t" + peptideRecord.proteinDescription);
        int index2;
        int i2;
        ProteinRecord proteinRecord;
        if(this.lightMasses != null) {
          i2 = Arrays.binarySearch(proteinKeys, (String)outputEntry.getKey() + "@L");
          if(i2 < 0) {
            for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
              out.write("\t");
            }
          } else {
            for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
              float intensity = solvedIntensities[i2][index2];
              out.write(intensity > 0.0F?"\t" + intensity:"\t");
            }
          }
        }

        if(this.mediumMasses != null) {
          i2 = Arrays.binarySearch(proteinKeys, (String)outputEntry.getKey() + "@M");
          if(i2 < 0) {
            for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
              out.write("\t");
            }
          } else {
            for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
              float intensity = solvedIntensities[i2][index2];
              out.write(intensity > 0.0F?"\t" + intensity:"\t");
            }
          }
        }

        if(this.heavyMasses != null) {
          i2 = Arrays.binarySearch(proteinKeys, (String)outputEntry.getKey() + "@H");
          if(i2 < 0) {
            for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
              out.write("\t");
            }
          } else {
            for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
              float intensity = solvedIntensities[i2][index2];
              out.write(intensity > 0.0F?"\t" + intensity:"\t");
            }
          }
        }

        if(WelviVan.maxLfq && maxLfqIntensities != null) {
          if(this.lightMasses != null) {
            i2 = Arrays.binarySearch(proteinKeys, (String)outputEntry.getKey() + "@L");
            if(i2 < 0) {
              for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
                out.write("\t");
              }
            } else {
              for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
                float intensity = maxLfqIntensities[i2][index2];
                out.write(intensity > 0.0F?"\t" + intensity:"\t");
              }
            }
          }

          if(this.mediumMasses != null) {
            i2 = Arrays.binarySearch(proteinKeys, (String)outputEntry.getKey() + "@M");
            if(i2 < 0) {
              for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
                out.write("\t");
              }
            } else {
              for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
                float intensity = maxLfqIntensities[i2][index2];
                out.write(intensity > 0.0F?"\t" + intensity:"\t");
              }
            }
          }

          if(this.heavyMasses != null) {
            i2 = Arrays.binarySearch(proteinKeys, (String)outputEntry.getKey() + "@H");
            if(i2 < 0) {
              for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
                out.write("\t");
              }
            } else {
              for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
                float intensity = maxLfqIntensities[i2][index2];
                out.write(intensity > 0.0F?"\t" + intensity:"\t");
              }
            }
          }
        }

        if(this.lightMasses != null && this.mediumMasses != null) {
          for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
            proteinRecord = ((ProteinRecord[])outputEntry.getValue())[index2];
            out.write(proteinRecord == null?"\t0":"\t" + proteinRecord.ratiosML);
          }
        }

        if(this.lightMasses != null && this.heavyMasses != null) {
          for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
            proteinRecord = ((ProteinRecord[])outputEntry.getValue())[index2];
            out.write(proteinRecord == null?"\t0":"\t" + proteinRecord.ratiosHL);
          }
        }

        if(this.mediumMasses != null && this.heavyMasses != null) {
          for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
            proteinRecord = ((ProteinRecord[])outputEntry.getValue())[index2];
            out.write(proteinRecord == null?"\t0":"\t" + proteinRecord.ratiosHM);
          }
        }

        if(this.lightMasses != null && this.mediumMasses != null) {
          for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
            proteinRecord = ((ProteinRecord[])outputEntry.getValue())[index2];
            out.write("\t");
            if(proteinRecord != null) {
              double ratio1 = proteinRecord.medianOfLog2RatioML();
              if(!Double.isNaN(ratio1)) {
                out.write("" + ratio1);
              }
            }
          }
        }

        if(this.lightMasses != null && this.heavyMasses != null) {
          for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
            proteinRecord = ((ProteinRecord[])outputEntry.getValue())[index2];
            out.write("\t");
            if(proteinRecord != null) {
              double ratio1 = proteinRecord.medianOfLog2RatioHL();
              if(!Double.isNaN(ratio1)) {
                out.write("" + ratio1);
              }
            }
          }
        }

        if(this.mediumMasses != null && this.heavyMasses != null) {
          for(index2 = 0; index2 < ((ProteinRecord[])outputEntry.getValue()).length; ++index2) {
            proteinRecord = ((ProteinRecord[])outputEntry.getValue())[index2];
            out.write("\t");
            if(proteinRecord != null) {
              double ratio1 = proteinRecord.medianOfLog2RatioHM();
              if(!Double.isNaN(ratio1)) {
                out.write("" + ratio1);
              }
            }
          }
        }

        out.write("\n");
      }

      out.close();
    } catch (Throwable reference) {
      throw rethrowUnchecked(reference);
    }
  }

  private void writeMsstatsReport(String directory, boolean writePtm, Table<Integer, String, Alleles.Allele[]> alleleTable) {
    try {
      String outputFile = directory + "/msstats" + (writePtm ? "_ptm" : "") + ".csv";
      BufferedWriter out = new BufferedWriter(new FileWriter(outputFile), 16777216);
      // Write the header
      out.write("ProteinName,PeptideSequence,Protein.Start,Protein.End,PrecursorCharge,FragmentIon,ProductCharge,IsotopeLabelType,Condition,BioReplicate,Run,Intensity");
      String[] annotationColumns = null;
      if (writePtm) {
        annotationColumns = alleleTable.columnKeySet().toArray(new String[0]);
        for(String column : annotationColumns) {
          out.write("," + column);
        }
      }

      out.write("\n");

      String[] sampleNames = proteinDirs.keySet().toArray(new String[0]);
      for(int sampleIndex = 0; sampleIndex < sampleNames.length; ++sampleIndex) {
        String experimentId = sampleNames[sampleIndex];
        String inputDir = proteinDirs.get(experimentId);

        for(RunEntry run : IndexBuilder.runsByName.get(experimentId)) {
          String path = inputDir + File.separator + run.name + "_ion_label_quant.tsv";
          TsvParserSettings settings = new TsvParserSettings();
          settings.setMaxCharsPerColumn(-1);
          settings.setLineSeparatorDetectionEnabled(true);
          settings.setHeaderExtractionEnabled(true);
          settings.getFormat().setComment('\u0000');
          settings.setMaxColumns(Utils.countColumns(path, "\t"));
          settings.trimValues(true);
          TsvParser parser = new TsvParser(settings);
          List records = parser.parseAllRecords(new File(path));
          parser.getRecordMetadata().setDefaultValueOfColumns("", new String[]{"Protein ID"});

          Matcher matcher = REGEX_3.matcher(experimentId);
          String condition;
          String replicate;
          if(matcher.matches()) {
            condition = matcher.group(1).trim();
            replicate = matcher.group(2).trim();
          } else {
            condition = experimentId;
            replicate = String.valueOf(1 + Arrays.binarySearch(sampleNames, experimentId));
          }

          for(Record record : (List<Record>)records) {
            int sequenceIndex = IndexBuilder.findSequenceIndex(proteinInfos, record.getString("Peptide Sequence"));
            ProteinInfo proteinInfo = proteinInfos[sequenceIndex];
            if(!Utils.getString(record, "Light Intensity").isEmpty()) {
              int peptideIndex = IndexBuilder.findPeptideIndex(sampleGroups, record.getString("Light Modified Peptide").trim());
              out.write(record.getString("Protein ID").trim() + "," + record.getString("Light Modified Peptide").trim() + "," + proteinInfo.startPos + "," + proteinInfo.endPos + "," + record.getString("Charge").trim() + "," + "NA" + "," + "NA" + "," + "L" + "," + condition + "," + replicate + "," + run.name + "," + record.getString("Light Intensity").trim());
              if(writePtm) {
                int ionIndex = IndexBuilder.findIonIndex(experimentGroups, peptideIndex, Integer.parseInt(record.getString("Charge")), Integer.parseInt(record.getString("Compensation Voltage")));
                if(ionIndex < 0) {
                  Utils.log("Cannot find ion " + record.getString("Light Modified Peptide") + " " + record.getString("Charge") + " " + record.getString("Compensation Voltage") + ".", "ERROR");
                }
                for(String column : annotationColumns) {
                  out.write(",");
                  Alleles.Allele[] labelAllele = alleleTable.get(Integer.valueOf(sampleIndex), column);
                  if(ionIndex >= 0 && labelAllele != null && labelAllele[ionIndex] != null) {
                    out.write(labelAllele[ionIndex].sequence);
                  } else {
                    out.write("NA");
                  }
                }
              }

              out.write("\n");
            }

            if(!Utils.getString(record, "Medium Intensity").isEmpty()) {
              int peptideIndex = IndexBuilder.findPeptideIndex(sampleGroups, record.getString("Medium Modified Peptide").trim());
              out.write(record.getString("Protein ID").trim() + "," + record.getString("Medium Modified Peptide").trim() + "," + proteinInfo.startPos + "," + proteinInfo.endPos + "," + record.getString("Charge").trim() + "," + "NA" + "," + "NA" + "," + "M" + "," + condition + "," + replicate + "," + run.name + "," + record.getString("Medium Intensity").trim());
              if(writePtm) {
                int ionIndex = IndexBuilder.findIonIndex(experimentGroups, peptideIndex, Integer.parseInt(record.getString("Charge")), Integer.parseInt(record.getString("Compensation Voltage")));
                if(ionIndex < 0) {
                  Utils.log("Cannot find ion " + record.getString("Medium Modified Peptide") + " " + record.getString("Charge") + " " + record.getString("Compensation Voltage") + ".", "ERROR");
                }
                for(String column : annotationColumns) {
                  out.write(",");
                  Alleles.Allele[] labelAllele = alleleTable.get(Integer.valueOf(sampleIndex), column);
                  if(ionIndex >= 0 && labelAllele != null && labelAllele[ionIndex] != null) {
                    out.write(labelAllele[ionIndex].sequence);
                  } else {
                    out.write("NA");
                  }
                }
              }

              out.write("\n");
            }

            if(!Utils.getString(record, "Heavy Intensity").isEmpty()) {
              int peptideIndex = IndexBuilder.findPeptideIndex(sampleGroups, record.getString("Heavy Modified Peptide").trim());
              out.write(record.getString("Protein ID").trim() + "," + record.getString("Heavy Modified Peptide").trim() + "," + proteinInfo.startPos + "," + proteinInfo.endPos + "," + record.getString("Charge").trim() + "," + "NA" + "," + "NA" + "," + "H" + "," + condition + "," + replicate + "," + run.name + "," + record.getString("Heavy Intensity").trim());
              if(writePtm) {
                int ionIndex = IndexBuilder.findIonIndex(experimentGroups, peptideIndex, Integer.parseInt(record.getString("Charge")), Integer.parseInt(record.getString("Compensation Voltage")));
                if(ionIndex < 0) {
                  Utils.log("Cannot find ion " + record.getString("Heavy Modified Peptide") + " " + record.getString("Charge") + " " + record.getString("Compensation Voltage") + ".", "ERROR");
                }
                for(String column : annotationColumns) {
                  out.write(",");
                  Alleles.Allele[] labelAllele = alleleTable.get(Integer.valueOf(sampleIndex), column);
                  if(ionIndex >= 0 && labelAllele != null && labelAllele[ionIndex] != null) {
                    out.write(labelAllele[ionIndex].sequence);
                  } else {
                    out.write("NA");
                  }
                }
              }

              out.write("\n");
            }
          }

          parser.stopParsing();
        }
      }

      out.close();
    } catch (Throwable reference) {
      throw rethrowUnchecked(reference);
    }
  }

  // Maps an ion column key (peptide@charge@CV@label count@label) to its peptide@label count@label row.
  private static int findIonRow(String[] rowKeys, String columnKey) {
    String[] parts = columnKey.split("@");
    String rowKey = parts[0] + "@" + parts[3] + "@" + parts[4];
    return Arrays.binarySearch(rowKeys, rowKey);
  }

  public static void accumulateIonIndices(Set<Integer>[] proteinSets, Table<Integer, Integer, float[]> proteinColumnIonIntensityTable, HashMultimap<Integer, Integer> proteinColumnSet, float[][] matrix, int[] runSampleIndex, String[] sampleNames) {
    for(int i = 0; i < proteinSets.length; ++i) {
      if(proteinSets[i] != null) {
        for(Integer ionColumn : proteinSets[i]) {
          int ionIndex = ionColumn.intValue();

          for(int r = 0; r < matrix.length; ++r) {
            if(matrix[r][ionIndex] > 0.0F) {
              float[] t = proteinColumnIonIntensityTable.get(Integer.valueOf(i), Integer.valueOf(ionIndex));
              if(t == null) {
                t = new float[sampleNames.length];
                Arrays.fill(t, -1.0F);
                t[runSampleIndex[r]] =  matrix[r][ionIndex];
                proteinColumnIonIntensityTable.put(Integer.valueOf(i), Integer.valueOf(ionIndex), t);
              } else if(matrix[r][ionIndex] > t[runSampleIndex[r]]) {
                t[runSampleIndex[r]] =  matrix[r][ionIndex];
              }

              proteinColumnSet.put(Integer.valueOf(i), Integer.valueOf(runSampleIndex[r]));
            }
          }
        }
      }
    }

  }

  public static void fillIntensityMaps(Set<Integer>[] proteinSets, IntFloatHashMap[][] intensityMaps, float[][] matrix, int[] runSampleIndex) {
    for(int p = 0; p < proteinSets.length; ++p) {
      if(proteinSets[p] != null) {
        for(int run = 0; run < matrix.length; ++run) {
          int sampleIndex = runSampleIndex[run];
          IntFloatHashMap map = intensityMaps[p][sampleIndex];
          if(map == null) {
            map = new IntFloatHashMap();
            for(Integer matrixColumn : proteinSets[p]) {
              int index = (int)matrixColumn;
              if(matrix[run][index] > 0.0F) {
                map.put(index, matrix[run][index]);
              }
            }
            intensityMaps[p][sampleIndex] = map;
          } else {
            for(Integer matrixColumn : proteinSets[p]) {
              int index = (int)matrixColumn;
              if(matrix[run][index] > map.getIfAbsent(index, 0.0F)) {
                map.put(index,  matrix[run][index]);
              }
            }
          }
        }
      }
    }
  }

  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static class ProteinRecord {
    int ratiosML = 0;
    int ratiosHL = 0;
    int ratiosHM = 0;
    final List<Double> medianLog2RatiosML = new ArrayList();
    final List<Double> medianLog2RatiosHL = new ArrayList();
    final List<Double> medianLog2RatiosHM = new ArrayList();

    public void addMedianLog2RatioML(double ratio) {
      if(!Double.isNaN(ratio)) {
        this.medianLog2RatiosML.add(Double.valueOf(ratio));
      }

    }

    public void addMedianLog2RatioHL(double ratio) {
      if(!Double.isNaN(ratio)) {
        this.medianLog2RatiosHL.add(Double.valueOf(ratio));
      }

    }

    public void addMedianLog2RatioHM(double ratio) {
      if(!Double.isNaN(ratio)) {
        this.medianLog2RatiosHM.add(Double.valueOf(ratio));
      }

    }

    public void addRatioML(int ratio) {
      this.ratiosML  += ratio;
    }

    public void addRatioHL(int ratio) {
      this.ratiosHL  += ratio;
    }

    public void addRatioHM(int ratio) {
      this.ratiosHM  += ratio;
    }

    public double medianOfLog2RatioML() {
      return this.medianLog2RatiosML.isEmpty()?Double.NaN:Utils.median(this.medianLog2RatiosML);
    }

    public double medianOfLog2RatioHL() {
      return this.medianLog2RatiosHL.isEmpty()?Double.NaN:Utils.median(this.medianLog2RatiosHL);
    }

    public double medianOfLog2RatioHM() {
      return this.medianLog2RatiosHM.isEmpty()?Double.NaN:Utils.median(this.medianLog2RatiosHM);
    }
  }

  static class IonRecord implements Comparable {
    final float lightIntensity;
    final float mediumIntensity;
    final float heavyIntensity;
    final float pearsonLM;
    final float pearsonLH;
    final float pearsonMH;
    final float lightApexRetentionTime;
    final float mediumApexRetentionTime;
    final float heavyApexRetentionTime;
    final float lightApexIonMobility;
    final float mediumApexIonMobility;
    final float heavyApexIonMobility;
    final double log2RatioML;
    final double log2RatioHL;
    final double log2RatioHM;
    final int intensityCount;
    final float intensitySum;
    final byte lightMatchType;
    final byte mediumMatchType;
    final byte heavyMatchType;

    public IonRecord(float lightIntensity, float mediumIntensity, float heavyIntensity, double log2RatioML, double log2RatioHL, double log2RatioHM, float pearsonLM, float pearsonLH, float pearsonMH, float lightApexRetentionTime, float mediumApexRetentionTime, float heavyApexRetentionTime, float lightApexIonMobility, float mediumApexIonMobility, float heavyApexIonMobility, byte lightMatchType, byte mediumMatchType, byte heavyMatchType) {
      this.lightIntensity = lightIntensity;
      this.mediumIntensity = mediumIntensity;
      this.heavyIntensity = heavyIntensity;
      this.log2RatioML = log2RatioML;
      this.log2RatioHL = log2RatioHL;
      this.log2RatioHM = log2RatioHM;
      this.pearsonLM = pearsonLM;
      this.pearsonLH = pearsonLH;
      this.pearsonMH = pearsonMH;
      this.lightApexRetentionTime = lightApexRetentionTime;
      this.mediumApexRetentionTime = mediumApexRetentionTime;
      this.heavyApexRetentionTime = heavyApexRetentionTime;
      this.lightApexIonMobility = lightApexIonMobility;
      this.mediumApexIonMobility = mediumApexIonMobility;
      this.heavyApexIonMobility = heavyApexIonMobility;
      this.intensityCount = this.countPresentIntensities();
      this.intensitySum = this.sumIntensities();
      this.lightMatchType = lightMatchType;
      this.mediumMatchType = mediumMatchType;
      this.heavyMatchType = heavyMatchType;
    }

    private int countPresentIntensities() {
      int count = 0;
      if(!Float.isNaN(this.lightIntensity) && this.lightIntensity > 0.0F) {
        ++count;
      }

      if(!Float.isNaN(this.mediumIntensity) && this.mediumIntensity > 0.0F) {
        ++count;
      }

      if(!Float.isNaN(this.heavyIntensity) && this.heavyIntensity > 0.0F) {
        ++count;
      }

      return count;
    }

    private float sumIntensities() {
      float sum = 0.0F;
      if(!Float.isNaN(this.lightIntensity)) {
        sum += this.lightIntensity;
      }

      if(!Float.isNaN(this.mediumIntensity)) {
        sum += this.mediumIntensity;
      }

      if(!Float.isNaN(this.heavyIntensity)) {
        sum += this.heavyIntensity;
      }

      return sum;
    }

    private float sumPearsonCorrelations() {
      float sum = 0.0F;
      if(!Float.isNaN(this.pearsonLM)) {
        sum += this.pearsonLM;
      }

      if(!Float.isNaN(this.pearsonLH)) {
        sum += this.pearsonLH;
      }

      if(!Float.isNaN(this.pearsonMH)) {
        sum += this.pearsonMH;
      }

      return sum;
    }

    public int compareWith(IonRecord obj) {
      return ComparisonChain.start().compare(this.intensityCount, obj.intensityCount).compare(this.intensitySum, obj.intensitySum).compare(this.sumPearsonCorrelations(), obj.sumPearsonCorrelations()).result();
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof IonRecord?this.compareWith((IonRecord)obj) == 0:false;
    }

    @Override
    public int compareTo(Object obj) {
      return this.compareWith((IonRecord)obj);
    }
  }

  private static class ModifiedPeptideRecord {
    private final List<Double> log2RatiosML = new ArrayList();
    private final List<Double> log2RatiosHL = new ArrayList();
    private final List<Double> log2RatiosHM = new ArrayList();
    private float bestPearsonLM = Float.NaN;
    private float bestPearsonLH = Float.NaN;
    private float bestPearsonMH = Float.NaN;
    public byte lightMatchType;
    public byte mediumMatchType;
    public byte heavyMatchType;

    public void addLog2RatioML(double ratio) {
      if(!Double.isNaN(ratio)) {
        this.log2RatiosML.add(Double.valueOf(ratio));
      }

    }

    public void addLog2RatioHL(double ratio) {
      if(!Double.isNaN(ratio)) {
        this.log2RatiosHL.add(Double.valueOf(ratio));
      }

    }

    public void addLog2RatioHM(double ratio) {
      if(!Double.isNaN(ratio)) {
        this.log2RatiosHM.add(Double.valueOf(ratio));
      }

    }

    public void updateBestPearsonLM(float pearson) {
      if(!Float.isNaN(pearson)) {
        if(Float.isNaN(this.bestPearsonLM) || pearson > this.bestPearsonLM) {
          this.bestPearsonLM = pearson;
        }

      }
    }

    public void updateBestPearsonLH(float pearson) {
      if(!Float.isNaN(pearson)) {
        if(Float.isNaN(this.bestPearsonLH) || pearson > this.bestPearsonLH) {
          this.bestPearsonLH = pearson;
        }

      }
    }

    public void updateBestPearsonMH(float pearson) {
      if(!Float.isNaN(pearson)) {
        if(Float.isNaN(this.bestPearsonMH) || pearson > this.bestPearsonMH) {
          this.bestPearsonMH = pearson;
        }

      }
    }

    public void updateLightMatchType(byte type){
      this.lightMatchType = (byte)Math.max(this.lightMatchType, type);
    }

    public void updateMediumMatchType(byte type){
      this.mediumMatchType = (byte)Math.max(this.mediumMatchType, type);
    }

    public void updateHeavyMatchType(byte type){
      this.heavyMatchType = (byte)Math.max(this.heavyMatchType, type);
    }

    public double medianOfLog2RatioML() {
      return this.log2RatiosML.isEmpty()?Double.NaN:Utils.median(this.log2RatiosML);
    }

    public double medianOfLog2RatioHL() {
      return this.log2RatiosHL.isEmpty()?Double.NaN:Utils.median(this.log2RatiosHL);
    }

    public double medianOfLog2RatioHM() {
      return this.log2RatiosHM.isEmpty()?Double.NaN:Utils.median(this.log2RatiosHM);
    }

    public float getBestPearsonLM() {
      return this.bestPearsonLM;
    }

    public float getBestPearsonLH() {
      return this.bestPearsonLH;
    }

    public float getBestPearsonMH() {
      return this.bestPearsonMH;
    }
  }

  static class PeptideRecord {
    final String peptideSequence;
    final String protein;
    final String proteinId;
    final String entryName;
    final String gene;
    final String proteinDescription;
    final String mappedGenes;
    final String mappedProteins;
    String lightModifiedPeptide;
    String mediumModifiedPeptide;
    String heavyModifiedPeptide;
    final TreeSet<Integer> charges = new TreeSet();
    final int peptideLength;
    final int labelCount;

    public PeptideRecord(String peptideSequence, String charge, int peptideLength, int labelCount, String lightModifiedPeptide, String mediumModifiedPeptide, String heavyModifiedPeptide, String protein, String proteinId, String entryName, String gene, String proteinDescription, String mappedGenes, String mappedProteins) {
      this.peptideSequence = peptideSequence;
      for(String c : charge.split(";")) {
        if(!c.isEmpty()) {
          this.charges.add(Integer.valueOf(Integer.parseInt(c)));
        }
      }

      this.peptideLength = peptideLength;
      this.labelCount = labelCount;
      this.lightModifiedPeptide = lightModifiedPeptide;
      this.mediumModifiedPeptide = mediumModifiedPeptide;
      this.heavyModifiedPeptide = heavyModifiedPeptide;
      this.protein = protein;
      this.proteinId = proteinId;
      this.entryName = entryName;
      this.gene = gene;
      this.proteinDescription = proteinDescription;
      this.mappedGenes = mappedGenes;
      this.mappedProteins = mappedProteins;
    }

    public void mergeFrom(PeptideRecord rightRecord) {
      if(!this.peptideSequence.contentEquals(rightRecord.peptideSequence)) {
        Utils.log("Two merged peptides are different: " + this.peptideSequence + " and " + rightRecord.peptideSequence, "WARNING");
      } else {
        if((this.lightModifiedPeptide == null || this.lightModifiedPeptide.isEmpty()) && rightRecord.lightModifiedPeptide != null && !rightRecord.lightModifiedPeptide.isEmpty()) {
          this.lightModifiedPeptide = rightRecord.lightModifiedPeptide;
        }

        if((this.mediumModifiedPeptide == null || this.mediumModifiedPeptide.isEmpty()) && rightRecord.mediumModifiedPeptide != null && !rightRecord.mediumModifiedPeptide.isEmpty()) {
          this.mediumModifiedPeptide = rightRecord.mediumModifiedPeptide;
        }

        if((this.heavyModifiedPeptide == null || this.heavyModifiedPeptide.isEmpty()) && rightRecord.heavyModifiedPeptide != null && !rightRecord.heavyModifiedPeptide.isEmpty()) {
          this.heavyModifiedPeptide = rightRecord.heavyModifiedPeptide;
        }

        this.charges.addAll(rightRecord.charges);
      }
    }
  }
}
