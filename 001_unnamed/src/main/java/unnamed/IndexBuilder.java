package unnamed;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Ints;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;

import welvivan.WelviVan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexBuilder {

  private static final Pattern columnPattern;
  private static Path outputDir;

  public static RunEntry[] runs;
  public static Column[] experiments;
  public static boolean[] isLibrary;
  public static Multimap<String, RunEntry> runsByName;
  public static int[] compensationVoltages;
  private static SoftReference<Signature[]> proteinCache;
  private static SoftReference<ProteinInfo[]> sequenceCache;
  private static SoftReference<Group[]> peptideCache;
  private static SoftReference<Site[]> ionCache;
  private static SoftReference<Set<Integer>[]> uniqueSequenceSets;
  private static SoftReference<Set<Integer>[]> proteinPeptideSets;
  private static SoftReference<Set<Integer>[]> mappedPeptideSets;
  private static SoftReference<Set<Integer>[]> ionSequenceSets;
  private static SoftReference<Set<Integer>[]> ionPeptideSets;
  private static SoftReference<Set<Long>[]> psmsByIon;

  static {
    runs = null;
    runsByName = TreeMultimap.create();
    compensationVoltages = new int[]{0};
    columnPattern = Pattern.compile("\t[A-Z]+:[0-9.-]+\t");
  }

  public static void initOutputDir(Path dir) {
    outputDir = dir;
    dir.resolve("protein.bin").toFile().deleteOnExit();
    dir.resolve("sequence.bin").toFile().deleteOnExit();
    dir.resolve("peptide.bin").toFile().deleteOnExit();
    dir.resolve("ion.bin").toFile().deleteOnExit();
    dir.resolve("ion_psm_map.bin").toFile().deleteOnExit();
  }

  public static void buildTables(
      Map<String, String> psmFiles,
      ExecutorService service,
      Map<Character, Float> deltaLabelsA,
      Map<Character, Float> deltaLabelsB,
      Map<Character, Float> deltaLabelsC,
      TreeMap<String, String> dirMap,
      float mergePpm) {

    try {
      buildExperimentIndex(psmFiles);
      indexRuns(service, dirMap);

      if (WelviVan.noIonMobility) {
        Utils.log("Collecting all compensation voltages if applicable...", "INFO");
        IndexBuilder.compensationVoltages = FaimsVoltageReader.getFaimsVoltages(runs, mergePpm);
        if (Utils.hasMultipleCvs(IndexBuilder.compensationVoltages)) {
          WelviVan.minIsotopes = true;
          Utils.log("There are in total "
                  + IndexBuilder.compensationVoltages.length
                  + " compensation voltages: "
                  + Joiner.on(", ").join(Ints.asList(IndexBuilder.compensationVoltages)), "INFO");
        } else {
          WelviVan.minIsotopes = false;
          Utils.log("There is no FAIMS in the dataset.", "INFO");
        }
      }

      indexProteins(psmFiles, service);
      indexSequences(psmFiles, service);
      indexPeptides(psmFiles, service, deltaLabelsA, deltaLabelsB, deltaLabelsC);
      indexIons(psmFiles, service, deltaLabelsA, deltaLabelsB, deltaLabelsC);
      buildIonPsmMap(psmFiles, service);

    } catch (Exception e) {

      Utils.log("There were errors creating tables in " + outputDir + ": " + e.getMessage(), "ERROR");
      System.exit(1);
    }
  }

  public static Signature[] loadProteins() {
    try {

      if (proteinCache != null && proteinCache.get() != null) {
        return proteinCache.get();
      }

      DataInputStream in =
          new DataInputStream(
              new BufferedInputStream(
                  Files.newInputStream(outputDir.resolve("protein.bin")), 16777216));

      int count = in.readInt();
      Signature[] proteins = new Signature[count];

      for (int i = 0; i < count; i++) {
        int idx = in.readInt();
        if (i != idx) {
          throw new RuntimeException("protein.bin was corrupted.");
        }

        int size = in.readInt();
        byte[] data = new byte[size];
        in.read(data);
        proteins[i] = new Signature(data);
      }

      in.close();
      proteinCache = new SoftReference<Signature[]>(proteins);

      return proteins;

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  public static ProteinInfo[] loadSequences() {
    try {

      if (sequenceCache != null && sequenceCache.get() != null) {
        return sequenceCache.get();
      }

      DataInputStream in =
          new DataInputStream(
              new BufferedInputStream(
                  Files.newInputStream(outputDir.resolve("sequence.bin")), 16777216));

      int count = in.readInt();
      ProteinInfo[] sequences = new ProteinInfo[count];

      for (int i = 0; i < count; i++) {
        int idx = in.readInt();
        if (i != idx) {
          throw new RuntimeException("sequence.bin was corrupted.");
        }

        int size = in.readInt();
        byte[] data = new byte[size];
        in.read(data);

        ProteinInfo e = new ProteinInfo(data);
        sequences[i] = e;
      }

      in.close();
      sequenceCache = new SoftReference<ProteinInfo[]>(sequences);

      return sequences;

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  public static Group[] loadPeptides() {
    try {

      if (peptideCache != null && peptideCache.get() != null) {
        return peptideCache.get();
      }

      DataInputStream in =
          new DataInputStream(
              new BufferedInputStream(
                  Files.newInputStream(outputDir.resolve("peptide.bin")), 16777216));

      int count = in.readInt();
      Group[] peptides = new Group[count];

      for (int i = 0; i < count; i++) {
        int idx = in.readInt();
        if (i != idx) {
          throw new RuntimeException("peptide.bin was corrupted.");
        }

        int size = in.readInt();
        byte[] data = new byte[size];
        in.read(data);
        peptides[i] = new Group(data);
      }

      in.close();
      peptideCache = new SoftReference<Group[]>(peptides);

      return peptides;

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  public static Site[] loadIons() {
    try {

      if (ionCache != null && ionCache.get() != null) {
        return ionCache.get();
      }

      DataInputStream in =
          new DataInputStream(
              new BufferedInputStream(
                  Files.newInputStream(outputDir.resolve("ion.bin")), 16777216));

      int count = in.readInt();
      Site[] ions = new Site[count];

      for (int i = 0; i < count; i++) {
        int idx = in.readInt();
        if (i != idx) {
          throw new RuntimeException("ion.bin was corrupted.");
        }

        int size = in.readInt();
        byte[] data = new byte[size];
        in.read(data);
        ions[i] = new Site(data);
      }

      in.close();
      ionCache = new SoftReference<Site[]>(ions);

      return ions;

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  public static Variant[] loadPsms(Path path) {
    try {

      DataInputStream in =
          new DataInputStream(new BufferedInputStream(Files.newInputStream(path), 16777216));

      int count = in.readInt();
      Variant[] psms = new Variant[count];

      for (int i = 0; i < count; i++) {
        int idx = in.readInt();
        if (i != idx) {
          throw new RuntimeException(path + " was corrupted.");
        }
        int size = in.readInt();
        byte[] data = new byte[size];
        in.read(data);
        psms[i] = new Variant(data);
      }

      in.close();

      return psms;

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  public static Set<Long>[] loadIonPsmMap() {
    try {

      if (psmsByIon != null && psmsByIon.get() != null) {
        return psmsByIon.get();
      }

      DataInputStream in =
          new DataInputStream(
              new BufferedInputStream(
                  Files.newInputStream(outputDir.resolve("ion_psm_map.bin")), 16777216));

      int count = in.readInt();
      Set<Long>[] index = new Set[count];

      for (int i = 0; i < count; i++) {
        int idx = in.readInt();
        if (i != idx) {
          throw new RuntimeException("ion_psm_map.bin was corrupted.");
        }

        int psmCount = in.readInt();
        if (psmCount > 0) {
          index[i] = new HashSet<>(psmCount);
          for (int j = 0; j < psmCount; j++) {
            index[i].add(in.readLong());
          }
        }
      }

      in.close();
      psmsByIon = new SoftReference<Set<Long>[]>(index);

      return index;

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  public static Set<Integer>[] buildUniqueSequenceSets() {
    if (uniqueSequenceSets != null && uniqueSequenceSets.get() != null) {
      return uniqueSequenceSets.get();
    }

    Signature[] proteins = loadProteins();
    ProteinInfo[] sequences = loadSequences();
    Set<Integer>[] index = new Set[proteins.length];

    for (int i = 0; i < sequences.length; i++) {
      ProteinInfo e = sequences[i];
      int pidx = sequences[i].peptideId;
      if (e.isDecoy) {
        addToIntSet(index, pidx, i);
      }
    }

    uniqueSequenceSets = new SoftReference<Set<Integer>[]>(index);

    return index;
  }

  public static Set<Integer>[] buildProteinPeptideSets() {
    if (proteinPeptideSets != null && proteinPeptideSets.get() != null) {
      return proteinPeptideSets.get();
    }

    Signature[] proteins = loadProteins();
    ProteinInfo[] sequences = loadSequences();
    Set<Integer>[] index = new Set[proteins.length];

    for (int i = 0; i < sequences.length; i++) {
      ProteinInfo e = sequences[i];
      addToIntSet(index, e.peptideId, i);
    }

    proteinPeptideSets = new SoftReference<Set<Integer>[]>(index);

    return index;
  }

  public static Set<Integer>[] buildMappedPeptideSets() {
    if (mappedPeptideSets != null && mappedPeptideSets.get() != null) {
      return mappedPeptideSets.get();
    }

    Signature[] proteins = loadProteins();
    ProteinInfo[] sequences = loadSequences();
    Set<Integer>[] index = new Set[proteins.length];

    for (int i = 0; i < sequences.length; i++) {
      ProteinInfo e = sequences[i];
      addToIntSet(index, e.peptideId, i);
      String proteinNames = e.proteinName;
      if (!proteinNames.isEmpty()) {
        String[] parts = proteinNames.split(",");
        for (String part : parts) {
          String name = part.trim();
          int pidx = findProteinIndex(proteins, name);
          if (pidx >= 0) {
            addToIntSet(index, pidx, i);
          }
        }
      }
    }

    mappedPeptideSets = new SoftReference<Set<Integer>[]>(index);

    return index;
  }

  public static Set<Integer>[] buildIonSequenceSets() {
    if (ionSequenceSets != null && ionSequenceSets.get() != null) {
      return ionSequenceSets.get();
    }

    ProteinInfo[] sequences = loadSequences();
    Site[] ions = loadIons();
    Set<Integer>[] index = new Set[sequences.length];

    for (int i = 0; i < ions.length; i++) {
      Site e = ions[i];
      addToIntSet(index, e.start, i);
    }

    ionSequenceSets = new SoftReference<Set<Integer>[]>(index);

    return index;
  }

  public static Set<Integer>[] buildIonPeptideSets() {
    if (ionPeptideSets != null && ionPeptideSets.get() != null) {
      return ionPeptideSets.get();
    }

    Group[] peptides = loadPeptides();
    Site[] ions = loadIons();
    Set<Integer>[] index = new Set[peptides.length];

    for (int i = 0; i < ions.length; i++) {
      Site e = ions[i];
      addToIntSet(index, e.chromosome, i);
    }

    ionPeptideSets = new SoftReference<Set<Integer>[]>(index);

    return index;
  }

  private static void indexProteins(Map<String, String> psmFiles, ExecutorService service) {
    try {

      String[] files = psmFiles.values().toArray(new String[0]);
      int tasks = Math.min(WelviVan.threads * 8, files.length);
      List<Future<Map<String, Signature>>> futures = new ArrayList<>(tasks);

      for (int i = 0; i < tasks; i++) {
        final int t = i;
        Future<Map<String, Signature>> future = service.submit(() -> {
          Map<String, Signature> proteinMap = new HashMap<>();
          int from = (int)(((long)t * (long)files.length) / (long)tasks);
          int to = (int)(((long)(t + 1) * (long)files.length) / (long)tasks);
          for (int j = from; j < to; j++) {
            String psmFile = files[j] + File.separator + "psm.tsv";
            TsvParserSettings settings = new TsvParserSettings();
            settings.setMaxCharsPerColumn(-1);
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setHeaderExtractionEnabled(true);
            settings.getFormat().setComment('\u0000');
            settings.setMaxColumns(Utils.countColumns(psmFile, "\t"));
            TsvParser parser = new TsvParser(settings);
            List allRows = parser.parseAllRecords(new File(psmFile));
            parser.getRecordMetadata().setDefaultValueOfColumns("", new String[]{"Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"});
            parser.getRecordMetadata().setDefaultValueOfColumns("0", new String[]{"Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z"});
            for (Object row : allRows) {
              Record record = (Record)row;
              String protein = record.getString("Protein").trim();
              Signature e = proteinMap.get(protein);
              if (e == null) {
                e = new Signature(protein, record.getString("Protein ID").trim(), record.getString("Entry Name").trim(), record.getString("Gene").trim(), record.getString("Protein Description").trim());
                proteinMap.put(protein, e);
                continue;
              }
              if (!e.type.contentEquals(record.getString("Protein ID").trim())) {
                Utils.log("Protein " + protein + " has different protein ID: " + e.type + " vs " + record.getString("Protein ID").trim(), "WARNING");
                continue;
              }
              if (!e.owner.contentEquals(record.getString("Entry Name").trim())) {
                Utils.log("Protein " + protein + " has different entry name: " + e.owner + " vs " + record.getString("Entry Name").trim(), "WARNING");
                continue;
              }
              if (!e.descriptor.contentEquals(record.getString("Gene").trim())) {
                Utils.log("Protein " + protein + " has different gene: " + e.descriptor + " vs " + record.getString("Gene").trim(), "WARNING");
                continue;
              }
              if (e.source.contentEquals(record.getString("Protein Description").trim())) continue;
              Utils.log("Protein " + protein + " has different protein description: " + e.source + " vs " + record.getString("Protein Description").trim(), "WARNING");
            }
            parser.stopParsing();
          }
          return proteinMap;
        });
        futures.add(future);
      }

      Map<String, Signature> proteinMap = new HashMap<>();

      for (Future<Map<String, Signature>> future : futures) {
        proteinMap.putAll(future.get());
      }

      futures.clear();

      for (int i = 0; i < tasks; i++) {
        final int t = i;
        Future<Map<String, Signature>> future = service.submit(() -> {
          Map<String, Signature> mappedMap = new HashMap<>();
          int from = (int)(((long)t * (long)files.length) / (long)tasks);
          int to = (int)(((long)(t + 1) * (long)files.length) / (long)tasks);
          for (int j = from; j < to; j++) {
            String psmFile = files[j] + File.separator + "psm.tsv";
            TsvParserSettings settings = new TsvParserSettings();
            settings.setMaxCharsPerColumn(-1);
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setHeaderExtractionEnabled(true);
            settings.getFormat().setComment('\u0000');
            settings.setMaxColumns(Utils.countColumns(psmFile, "\t"));
            TsvParser parser = new TsvParser(settings);
            List allRows = parser.parseAllRecords(new File(psmFile));
            parser.getRecordMetadata().setDefaultValueOfColumns("", new String[]{"Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"});
            parser.getRecordMetadata().setDefaultValueOfColumns("0", new String[]{"Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z"});
            for (Object row : allRows) {
              String mappedStr;
              Record record = (Record)row;
              if (record.getString("Mapped Proteins").trim().isEmpty() || (mappedStr = record.getString("Mapped Proteins")).trim().isEmpty()) continue;
              String[] mappedProteins = mappedStr.split(",");
              for (String string : mappedProteins) {
                String protein = string;
                if (mappedMap.containsKey(protein.trim())) continue;
                Signature e = new Signature(protein.trim(), "", "", "", "");
                mappedMap.put(protein.trim(), e);
              }
            }
            parser.stopParsing();
          }
          return mappedMap;
        });
        futures.add(future);
      }

      for (Future<Map<String, Signature>> future : futures) {
        Map<String, Signature> partial = future.get();
        for (Map.Entry<String, Signature> entry : partial.entrySet()) {
          proteinMap.putIfAbsent(entry.getKey(), entry.getValue());
        }
      }

      Signature[] proteins = proteinMap.values().toArray(new Signature[0]);
      Arrays.parallelSort(proteins);
      proteinCache = new SoftReference<Signature[]>(proteins);
      writeProteins(proteins);

    } catch (Throwable throwable) {

      throw sneakyThrow(throwable);
    }
  }

  private static void indexSequences(Map<String, String> psmFiles, ExecutorService service) {
    try {

      Signature[] proteins = loadProteins();
      String[] files = psmFiles.values().toArray(new String[0]);
      int tasks = Math.min(WelviVan.threads * 8, files.length);
      List<Future<Map<String, ProteinInfo>>> futures = new ArrayList<>(tasks);

      for (int i = 0; i < tasks; i++) {
        final int t = i;
        Future<Map<String, ProteinInfo>> future = service.submit(() -> {
          Map<String, ProteinInfo> sequenceMap = new HashMap<>();
          int from = (int)(((long)t * (long)files.length) / (long)tasks);
          int to = (int)(((long)(t + 1) * (long)files.length) / (long)tasks);
          for (int j = from; j < to; j++) {
            String psmFile = files[j] + File.separator + "psm.tsv";
            TsvParserSettings settings = new TsvParserSettings();
            settings.setMaxCharsPerColumn(-1);
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setHeaderExtractionEnabled(true);
            settings.getFormat().setComment('\u0000');
            settings.setMaxColumns(Utils.countColumns(psmFile, "\t"));
            TsvParser parser = new TsvParser(settings);
            List allRows = parser.parseAllRecords(new File(psmFile));
            parser.getRecordMetadata().setDefaultValueOfColumns("", new String[]{"Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins", "Prev AA", "Next AA"});
            parser.getRecordMetadata().setDefaultValueOfColumns("0", new String[]{"Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z"});
            for (Object row : allRows) {
              Record record = (Record)row;
              String peptide = record.getString("Peptide").trim();
              boolean isUnique = record.getBoolean("Is Unique");
              if (!isUnique && record.getString("Mapped Proteins").trim().isEmpty()) {
                isUnique = true;
              }
              char prevAA = record.getChar("Prev AA");
              char nextAA = record.getChar("Next AA");
              int protStart = record.getInt("Protein Start");
              int protEnd = record.getInt("Protein End");
              String protStr = record.getString("Protein").trim();
              String genes = record.getString("Mapped Genes").trim();
              String mappedProts = record.getString("Mapped Proteins").trim();
              int pidx = findProteinIndex(proteins, protStr);
              if (pidx < 0) continue;
              ProteinInfo info = sequenceMap.get(peptide);
              if (info != null) {
                if (pidx != info.peptideId) {
                  Utils.log("Peptide " + peptide + " has inconsistent protein in psm.tsv files: " + proteins[pidx].name + " vs " + proteins[info.peptideId].name + ". Will use " + proteins[info.peptideId].name + " as the razor protein.", "WARNING");
                }
                if (isUnique != info.isDecoy) {
                  Utils.log("Peptide " + peptide + " has inconsistent Is Unique in psm.tsv files: true vs false", "WARNING");
                }
                if (prevAA != info.nTerm) {
                  Utils.log("Peptide " + peptide + " has inconsistent prev AA in psm.tsv files: " + prevAA + " vs " + info.nTerm, "WARNING");
                }
                if (nextAA != info.cTerm) {
                  Utils.log("Peptide " + peptide + " has inconsistent next AA in psm.tsv files: " + nextAA + " vs " + info.cTerm, "WARNING");
                }
                if (protStart != info.startPos) {
                  Utils.log("Peptide " + peptide + " has inconsistent protein start in psm.tsv files: " + protStart + " vs " + info.startPos, "WARNING");
                }
                if (protEnd != info.endPos) {
                  Utils.log("Peptide " + peptide + " has inconsistent protein end in psm.tsv files: " + protEnd + " vs " + info.endPos, "WARNING");
                }
                if (!genes.contentEquals(info.modString)) {
                  Utils.log("Peptide " + peptide + " has inconsistent mapped genes in psm.tsv files: " + genes + " vs " + info.modString, "WARNING");
                }
                if (mappedProts.contentEquals(info.proteinName)) continue;
                Utils.log("Peptide " + peptide + " has inconsistent mapped proteins in psm.tsv files: " + mappedProts + " vs " + info.proteinName, "WARNING");
                continue;
              }
              info = new ProteinInfo(pidx, peptide, isUnique, prevAA, nextAA, protStart, protEnd, genes, mappedProts, psmFiles.size());
              sequenceMap.put(peptide, info);
            }
            parser.stopParsing();
          }
          return sequenceMap;
        });
        futures.add(future);
      }

      Map<String, ProteinInfo> sequenceMap = new HashMap<>();

      for (Future<Map<String, ProteinInfo>> future : futures) {
        sequenceMap.putAll(future.get());
      }

      ProteinInfo[] sequences = sequenceMap.values().toArray(new ProteinInfo[0]);
      Arrays.parallelSort(sequences);
      sequenceCache = new SoftReference<ProteinInfo[]>(sequences);
      writeSequences(sequences);

    } catch (Throwable throwable) {

      throw sneakyThrow(throwable);
    }
  }

  private static void indexPeptides(
      Map<String, String> psmFiles,
      ExecutorService service,
      Map<Character, Float> deltaLabelsA,
      Map<Character, Float> deltaLabelsB,
      Map<Character, Float> deltaLabelsC) {
    try {

      ProteinInfo[] sequences = loadSequences();
      String[] files = psmFiles.values().toArray(new String[0]);
      int tasks = Math.min(WelviVan.threads * 8, files.length);
      List<Future<Map<String, Group>>> futures = new ArrayList<>(tasks);

      for (int i = 0; i < tasks; i++) {
        final int t = i;
        Future<Map<String, Group>> future = service.submit(() -> {
          Map<String, Group> peptideMap = new HashMap<>();
          int from = (int)(((long)t * (long)files.length) / (long)tasks);
          int to = (int)(((long)(t + 1) * (long)files.length) / (long)tasks);
          for (int j = from; j < to; j++) {
            String psmFile = files[j] + File.separator + "psm.tsv";
            TsvParserSettings settings = new TsvParserSettings();
            settings.setMaxCharsPerColumn(-1);
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setHeaderExtractionEnabled(true);
            settings.getFormat().setComment('\u0000');
            settings.setMaxColumns(Utils.countColumns(psmFile, "\t"));
            TsvParser parser = new TsvParser(settings);
            List allRows = parser.parseAllRecords(new File(psmFile));
            parser.getRecordMetadata().setDefaultValueOfColumns("", new String[]{"Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"});
            parser.getRecordMetadata().setDefaultValueOfColumns("0", new String[]{"Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z"});
            for (Object row : allRows) {
              String peptideKey;
              Record record = (Record)row;
              if (record.getString("Assigned Modifications") != null && !record.getString("Assigned Modifications").trim().isEmpty()) {
                peptideKey = Alleles.buildModifiedSequence(record.getString("Peptide").trim(), record.getString("Assigned Modifications").trim());
              } else {
                peptideKey = record.getString("Peptide").trim();
              }
              if (peptideMap.containsKey(peptideKey)) continue;
              int sidx = IndexBuilder.findSequenceIndex(sequences, record.getString("Peptide").trim());
              Group e = new Group(sidx, sequences[sidx].peptideId, peptideKey, Utils.formatModifications(record.getString("Assigned Modifications").trim()), psmFiles.size());
              peptideMap.put(peptideKey, e);
            }
            parser.stopParsing();
          }
          return peptideMap;
        });
        futures.add(future);
      }

      Map<String, Group> peptideMap = new HashMap<>();

      for (Future<Map<String, Group>> future : futures) {
        peptideMap.putAll(future.get());
      }

      if (WelviVan.requantify && (deltaLabelsA != null || deltaLabelsB != null || deltaLabelsC != null)) {

        Group[] peptideArray = peptideMap.values().toArray(new Group[0]);
        int labelTasks = Math.min(WelviVan.threads * 8, peptideArray.length);
        List<Future<HashMap<String, Group>>> labelFutures = new ArrayList<>(labelTasks);
        for (int i = 0; i < labelTasks; i++) {
          final int t = i;
          Future<HashMap<String, Group>> future = service.submit(() -> {
            HashMap<String, Group> labelVariants = new HashMap<>();
            int from = (int)(((long)t * (long)peptideArray.length) / (long)labelTasks);
            int to = (int)(((long)(t + 1) * (long)peptideArray.length) / (long)labelTasks);
            for (int j = from; j < to; j++) {
              Group pep = peptideArray[j];
              char[] sequence = ("n" + sequences[pep.kind].sequence + "c").toCharArray();
              float[] masses = Utils.parseMassList(pep.label, sequence.length - 2);
              TreeSet<Integer> posA = new TreeSet<>();
              TreeSet<Integer> posB = new TreeSet<>();
              TreeSet<Integer> posC = new TreeSet<>();
              LabelQuantExporter.collectLabelPositions(sequence, deltaLabelsA, deltaLabelsB, deltaLabelsC, masses, posA, posB, posC);
              float[] shiftedMasses = new float[masses.length];
              if (!posA.isEmpty() && posB.isEmpty() && posC.isEmpty()) {
                if (deltaLabelsB != null) {
                  IndexBuilder.addPeptideVariant(masses, shiftedMasses, sequence, posA, deltaLabelsB, labelVariants, pep, psmFiles, sequences);
                }
                if (deltaLabelsC != null) {
                  IndexBuilder.addPeptideVariant(masses, shiftedMasses, sequence, posA, deltaLabelsC, labelVariants, pep, psmFiles, sequences);
                }
                continue;
              }
              if (posA.isEmpty() && !posB.isEmpty() && posC.isEmpty()) {
                if (deltaLabelsA != null) {
                  IndexBuilder.addPeptideVariant(masses, shiftedMasses, sequence, posB, deltaLabelsA, labelVariants, pep, psmFiles, sequences);
                }
                if (deltaLabelsC != null) {
                  IndexBuilder.addPeptideVariant(masses, shiftedMasses, sequence, posB, deltaLabelsC, labelVariants, pep, psmFiles, sequences);
                }
                continue;
              }
              if (!posA.isEmpty() || !posB.isEmpty() || posC.isEmpty()) continue;
              if (deltaLabelsA != null) {
                IndexBuilder.addPeptideVariant(masses, shiftedMasses, sequence, posC, deltaLabelsA, labelVariants, pep, psmFiles, sequences);
              }
              if (deltaLabelsB == null) continue;
              IndexBuilder.addPeptideVariant(masses, shiftedMasses, sequence, posC, deltaLabelsB, labelVariants, pep, psmFiles, sequences);
            }
            return labelVariants;
          });
          labelFutures.add(future);
        }
        for (Future<HashMap<String, Group>> future : labelFutures) {
          HashMap labelVariants = (HashMap)future.get();
          for (Map.Entry entry : (Set<Map.Entry>)labelVariants.entrySet()) {
            peptideMap.putIfAbsent((String)entry.getKey(), (Group)entry.getValue());
          }
        }
      }

      if (peptideMap.size() > 33554432) {
        Utils.log("The number of peptides (" + peptideMap.size() + ") exceeds the maximum (33554432).", "ERROR");
        System.exit(1);
      }

      Group[] peptides = peptideMap.values().toArray(new Group[0]);
      Arrays.parallelSort(peptides);
      peptideCache = new SoftReference<Group[]>(peptides);
      writePeptides(peptides);

    } catch (Throwable throwable) {

      throw sneakyThrow(throwable);
    }
  }

  private static void addPeptideVariant(
      float[] masses,
      float[] shiftedMasses,
      char[] sequence,
      Set<Integer> positions,
      Map<Character, Float> labelMap,
      Map<String, Group> variantMap,
      Group peptide,
      Map<String, String> psmFiles,
      ProteinInfo[] sequences) {
    System.arraycopy(masses, 0, shiftedMasses, 0, masses.length);
    for (Integer pos : positions) {
      int i = pos;
      shiftedMasses[i] = labelMap.get(sequence[i]).floatValue();
    }
    String key = Utils.formatPeptideKey(sequence, shiftedMasses);
    if (!variantMap.containsKey(key)) {
      Group e = new Group(peptide.kind, sequences[peptide.kind].peptideId, key, Utils.modificationMap(sequence, shiftedMasses), psmFiles.size());
      variantMap.put(key, e);
    }
  }

  private static void indexIons(
      Map<String, String> psmFiles,
      ExecutorService service,
      Map<Character, Float> deltaLabelsA,
      Map<Character, Float> deltaLabelsB,
      Map<Character, Float> deltaLabelsC) {
    try {

      Group[] peptides = loadPeptides();
      ProteinInfo[] sequences = loadSequences();
      String[] files = psmFiles.values().toArray(new String[0]);
      int tasks = Math.min(WelviVan.threads * 8, files.length);
      List<Future<Map<String, Site>>> futures = new ArrayList<>(tasks);

      for (int i = 0; i < tasks; i++) {
        final int t = i;
        Future<Map<String, Site>> future = service.submit(() -> {
          Map<String, Site> ionMap = new HashMap<>();
          int from = (int)(((long)t * (long)files.length) / (long)tasks);
          int to = (int)(((long)(t + 1) * (long)files.length) / (long)tasks);
          for (int j = from; j < to; j++) {
            String psmFile = files[j] + File.separator + "psm.tsv";
            TsvParserSettings settings = new TsvParserSettings();
            settings.setMaxCharsPerColumn(-1);
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setHeaderExtractionEnabled(true);
            settings.getFormat().setComment('\u0000');
            settings.setMaxColumns(Utils.countColumns(psmFile, "\t"));
            TsvParser parser = new TsvParser(settings);
            List allRows = parser.parseAllRecords(new File(psmFile));
            parser.getRecordMetadata().setDefaultValueOfColumns("", new String[]{"Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"});
            parser.getRecordMetadata().setDefaultValueOfColumns("0", new String[]{"Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z"});
            for (Object row : allRows) {
              String peptideKey;
              Record record = (Record)row;
              if (record.getInt("Charge") > 7) {
                Utils.log("Scan " + record.getString("Spectrum").trim() + " has the charge larger than 7. Ignore it.", "WARNING");
                continue;
              }
              if (record.getString("Assigned Modifications") != null && !record.getString("Assigned Modifications").trim().isEmpty()) {
                peptideKey = Alleles.buildModifiedSequence(record.getString("Peptide").trim(), record.getString("Assigned Modifications").trim());
              } else {
                peptideKey = record.getString("Peptide").trim();
              }
              int cv = 0;
              if (WelviVan.minIsotopes) {
                try {
                  cv = Math.round(record.getFloat("Compensation Voltage").floatValue());
                }
                catch (Exception e) {
                  Utils.log("Could not get the compensation voltage from scan " + record.getString("Spectrum").trim() + " in " + psmFile, "ERROR");
                  System.exit(1);
                }
              }
              String ionKey = Site.joinDefault(peptideKey, record.getInt("Charge"), cv);
              if (ionMap.containsKey(ionKey)) continue;
              int pidx = IndexBuilder.findPeptideIndex(peptides, peptideKey);
              Site e = new Site(pidx, peptides[pidx].kind, peptides[pidx].size, ionKey, record.getByte("Charge").byteValue(), cv, record.getFloat("Calculated M/Z").floatValue(), psmFiles.size());
              ionMap.put(ionKey, e);
            }
            parser.stopParsing();
          }
          return ionMap;
        });
        futures.add(future);
      }

      Map<String, Site> ionMap = new HashMap<>();

      for (Future<Map<String, Site>> future : futures) {
        ionMap.putAll(future.get());
      }

      if (WelviVan.requantify && (deltaLabelsA != null || deltaLabelsB != null || deltaLabelsC != null)) {

        Site[] ionArray = ionMap.values().toArray(new Site[0]);
        int labelTasks = Math.min(WelviVan.threads * 8, ionArray.length);
        List<Future<HashMap<String, Site>>> labelFutures = new ArrayList<>(labelTasks);
        for (int i = 0; i < labelTasks; i++) {
          final int t = i;
          Future<HashMap<String, Site>> future = service.submit(() -> {
            HashMap<String, Site> labelVariants = new HashMap<>();
            int from = (int)(((long)t * (long)ionArray.length) / (long)labelTasks);
            int to = (int)(((long)(t + 1) * (long)ionArray.length) / (long)labelTasks);
            for (int j = from; j < to; j++) {
              Site ion = ionArray[j];
              char[] sequence = ("n" + sequences[ion.start].sequence + "c").toCharArray();
              float[] masses = Utils.parseMassList(ion.name, sequence.length - 2);
              TreeSet<Integer> posA = new TreeSet<>();
              TreeSet<Integer> posB = new TreeSet<>();
              TreeSet<Integer> posC = new TreeSet<>();
              LabelQuantExporter.collectLabelPositions(sequence, deltaLabelsA, deltaLabelsB, deltaLabelsC, masses, posA, posB, posC);
              float[] shiftedMasses = new float[masses.length];
              if (!posA.isEmpty() && posB.isEmpty() && posC.isEmpty()) {
                if (deltaLabelsB != null) {
                  IndexBuilder.addIonVariant(masses, shiftedMasses, sequence, posA, deltaLabelsB, labelVariants, ion, psmFiles, peptides);
                }
                if (deltaLabelsC != null) {
                  IndexBuilder.addIonVariant(masses, shiftedMasses, sequence, posA, deltaLabelsC, labelVariants, ion, psmFiles, peptides);
                }
                continue;
              }
              if (posA.isEmpty() && !posB.isEmpty() && posC.isEmpty()) {
                if (deltaLabelsA != null) {
                  IndexBuilder.addIonVariant(masses, shiftedMasses, sequence, posB, deltaLabelsA, labelVariants, ion, psmFiles, peptides);
                }
                if (deltaLabelsC != null) {
                  IndexBuilder.addIonVariant(masses, shiftedMasses, sequence, posB, deltaLabelsC, labelVariants, ion, psmFiles, peptides);
                }
                continue;
              }
              if (!posA.isEmpty() || !posB.isEmpty() || posC.isEmpty()) continue;
              if (deltaLabelsA != null) {
                IndexBuilder.addIonVariant(masses, shiftedMasses, sequence, posC, deltaLabelsA, labelVariants, ion, psmFiles, peptides);
              }
              if (deltaLabelsB == null) continue;
              IndexBuilder.addIonVariant(masses, shiftedMasses, sequence, posC, deltaLabelsB, labelVariants, ion, psmFiles, peptides);
            }
            return labelVariants;
          });
          labelFutures.add(future);
        }
        for (Future<HashMap<String, Site>> future : labelFutures) {
          HashMap labelVariants = (HashMap)future.get();
          for (Map.Entry entry : (Set<Map.Entry>)labelVariants.entrySet()) {
            ionMap.putIfAbsent((String)entry.getKey(), (Site)entry.getValue());
          }
        }
      }

      Site[] ions = ionMap.values().toArray(new Site[0]);
      Arrays.parallelSort(ions);
      ionCache = new SoftReference<Site[]>(ions);
      writeIons(ions);

    } catch (Throwable throwable) {

      throw sneakyThrow(throwable);
    }
  }

  private static void addIonVariant(
      float[] masses,
      float[] shiftedMasses,
      char[] citems,
      Set<Integer> posSet,
      Map<Character, Float> deltaLabels,
      Map<String, Site> variantMap,
      Site ion,
      Map<String, String> psmFiles,
      Group[] peptides) {
    System.arraycopy(masses, 0, shiftedMasses, 0, masses.length);
    for (Integer pos : posSet) {
      int i = pos;
      shiftedMasses[i] = deltaLabels.get(citems[i]).floatValue();
    }
    String newPeptideKey = Utils.formatPeptideKey(citems, shiftedMasses);
    if (!variantMap.containsKey(Site.joinDefault(newPeptideKey, ion.strand, ion.flags))) {
      float mz = ion.score;
      // Shift the m/z by the label mass differences divided by the charge.
      for (int i = 0; i < masses.length; ++i) {
        mz += (shiftedMasses[i] - masses[i]) / ion.strand;
      }
      int pidx = IndexBuilder.findPeptideIndex(peptides, newPeptideKey);
      Site e = new Site(pidx, ion.start, ion.end, Site.joinDefault(newPeptideKey, ion.strand, ion.flags), ion.strand, ion.flags, mz, psmFiles.size());
      variantMap.put(Site.joinDefault(newPeptideKey, ion.strand, ion.flags), e);
    }
  }

  private static void buildIonPsmMap(Map<String, String> psmFiles, ExecutorService service) {
    try {

      Site[] ions = loadIons();
      String[] files = psmFiles.values().toArray(new String[0]);
      int tasks = Math.min(WelviVan.threads * 8, files.length);
      List<Future<Set<Long>[]>> futures = new ArrayList<>(tasks);

      for (int i = 0; i < tasks; i++) {
        final int t = i;
        Future<Set<Long>[]> future = service.submit(() -> {
          Set<Long>[] index = new Set[ions.length];
          int from = (int)(((long)t * (long)files.length) / (long)tasks);
          int to = (int)(((long)(t + 1) * (long)files.length) / (long)tasks);
          for (int j = from; j < to; j++) {
            IndexBuilder.indexPsmFile(files[j], index);
          }
          return index;
        });
        futures.add(future);
      }

      Set<Long>[] merged = new Set[ions.length];
      for (Future future : futures) {
        Set[] partial = (Set[])future.get();
        for (int k = 0; k < partial.length; k++) {
          if (partial[k] == null) continue;
          if (merged[k] == null) {
            merged[k] = new HashSet<Long>(partial[k]);
            continue;
          }
          merged[k].addAll(partial[k]);
        }
      }

      psmsByIon = new SoftReference<Set<Long>[]>(merged);
      writeIonPsmMap(merged);

    } catch (Throwable throwable) {

      throw sneakyThrow(throwable);
    }
  }

  private static void indexPsmFile(String root, Set<Long>[] index) {
    try {

      Group[] peptides = loadPeptides();
      Site[] ions = loadIons();
      Set<String> abundanceColumns = new HashSet<>();
      List<String> quantColumns = new ArrayList<>(1);
      String psmFile = root + File.separator + "psm.tsv";
      // Scan the header line for abundance columns and the quantification columns after "Mapped Proteins".
      BufferedReader br = new BufferedReader(new FileReader(psmFile));
      String line;
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if (!line.startsWith("Spectrum\tSpectrum File")) continue;
        Matcher matcher = columnPattern.matcher(line);
        while (matcher.find()) {
          abundanceColumns.add(matcher.group(0).trim());
        }
        if (WelviVan.collectQuantColumns) {
          String[] headers = line.split("\t");
          for (int i = 0; i < headers.length; ++i) {
            if (!headers[i].trim().equalsIgnoreCase("Mapped Proteins")) continue;
            for (int j = i + 1; j < headers.length; ++j) {
              if (headers[j].trim().equalsIgnoreCase("Quan Usage")) continue;
              quantColumns.add(headers[j].trim());
            }
            break;
          }
        }
        break;
      }
      br.close();

      Map<String, Variant> psmMap = new HashMap<>();
      TsvParserSettings settings = new TsvParserSettings();
      settings.setMaxCharsPerColumn(-1);
      settings.setLineSeparatorDetectionEnabled(true);
      settings.setHeaderExtractionEnabled(true);
      settings.getFormat().setComment('\u0000');
      settings.setMaxColumns(Utils.countColumns(psmFile, "\t"));
      TsvParser parser = new TsvParser(settings);
      List psmRows = parser.parseAllRecords(new File(psmFile));
      parser.getRecordMetadata().setDefaultValueOfColumns("", new String[]{"Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"});
      parser.getRecordMetadata().setDefaultValueOfColumns("0", new String[]{"Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z"});
      if (parser.getRecordMetadata().containsColumn("Purity")) {
        parser.getRecordMetadata().setDefaultValueOfColumns("0", new String[]{"Purity"});
      }
      for (Object isolatedMass : psmRows) {
        String peptideKey;
        Record record = (Record)isolatedMass;
        if (record.getInt("Charge") > 7) {
          Utils.log("Scan " + record.getString("Spectrum").trim() + " has the charge larger than 7. Ignore it.", "WARNING");
          continue;
        }
        Utils.ScanKey scanKey = Utils.parseScanKey(record.getString("Spectrum").trim(), record.getString("Spectrum File").trim());
        if (scanKey.scan > 0x800000) {
          Utils.log("Scan " + scanKey.scan + " is larger than the maximum allowed value 8388608", "ERROR");
          System.exit(1);
        }
        if (scanKey.rank > 128) {
          Utils.log("Rank " + scanKey.rank + " is larger than the maximum allowed value 128", "ERROR");
          System.exit(1);
        }
        if (record.getString("Assigned Modifications") != null && !record.getString("Assigned Modifications").trim().isEmpty()) {
          peptideKey = Alleles.buildModifiedSequence(record.getString("Peptide").trim(), record.getString("Assigned Modifications").trim());
        } else {
          peptideKey = record.getString("Peptide").trim();
        }
        int pidx = IndexBuilder.findPeptideIndex(peptides, peptideKey);
        int cv = 0;
        if (WelviVan.minIsotopes) {
          try {
            cv = Math.round(record.getFloat("Compensation Voltage").floatValue());
          }
          catch (Exception e) {
            cv = 0;
          }
        }
        int iidx = IndexBuilder.findIonIndex(ions, pidx, record.getInt("Charge"), cv);
        if (index != null) {
          IndexBuilder.addToLongSet(index, iidx, IndexBuilder.packRunKey(scanKey.runName, scanKey.scan, scanKey.rank));
        }
        ArrayList<Protos.AnnotationProto> annotations = new ArrayList<>();
        if (abundanceColumns.isEmpty()) {
          if (record.getString("Assigned Modifications") != null && !record.getString("Assigned Modifications").trim().isEmpty()) {
            Map<String, String> extras = Utils.modificationAnnotations(record.getString("Peptide").trim(), record.getString("Assigned Modifications").trim());
            for (Map.Entry<String, String> entry : extras.entrySet()) {
              annotations.add(Protos.AnnotationProto.newBuilder().setModName(entry.getKey()).setSequence(entry.getValue()).build());
            }
          }
        } else {
          for (String col : abundanceColumns) {
            if (record.getString(col) == null) continue;
            String[] parts = col.split(":");
            annotations.add(Protos.AnnotationProto.newBuilder().setModName(String.format("%s:%.4f", parts[0], Float.valueOf(Utils.normalizeNumber(parts[1])))).setSequence(record.getString(col).trim()).build());
          }
        }
        String[] quanCols = null;
        float[] quanVals = null;
        if (!quantColumns.isEmpty()) {
          quanCols = quantColumns.toArray(new String[0]);
          quanVals = new float[quanCols.length];
          for (int j = 0; j < quanVals.length; ++j) {
            if (record.getFloat(quanCols[j]) == null) continue;
            quanVals[j] = record.getFloat(quanCols[j]).floatValue();
          }
        }
        Site ion = ions[iidx];
        Variant psm = new Variant(scanKey.runName, scanKey.scan, scanKey.rank, record.getInt("Charge"), cv, iidx, ion.chromosome, ion.start, ion.end, record.getFloat("Expectation").floatValue(), record.getFloat("Hyperscore").floatValue(), (parser.getRecordMetadata().containsColumn("Probability") ? record.getFloat("Probability") : record.getFloat("PeptideProphet Probability")).floatValue(), 0.0f, record.getFloat("Calculated M/Z").floatValue(), record.getFloat("Calibrated Observed M/Z").floatValue(), record.getFloat("Observed M/Z").floatValue(), record.getFloat("Calibrated Observed M/Z").floatValue() > 0.0f ? (record.getFloat("Calculated M/Z").floatValue() + record.getFloat("Observed M/Z").floatValue()) - record.getFloat("Calibrated Observed M/Z").floatValue() : record.getFloat("Calculated M/Z").floatValue(), record.getString("Observed Modifications").trim(), (int)Math.round(record.getDouble("Retention") * 1000.0), (parser.getRecordMetadata().containsColumn("Ion Mobility") ? record.getFloat("Ion Mobility").floatValue() : 0.0f), (parser.getRecordMetadata().containsColumn("Purity") ? record.getFloat("Purity").floatValue() : 0.0f), annotations, quanCols, quanVals);
        psmMap.put(psm.toString(), psm);
      }
      parser.stopParsing();

      Path output = Paths.get(root).resolve("psm.bin");
      output.toFile().deleteOnExit();
      Variant[] psms = psmMap.values().toArray(new Variant[0]);
      Arrays.parallelSort(psms);
      IndexBuilder.writePsms(psms, output);

    } catch (Throwable throwable) {

      throw sneakyThrow(throwable);
    }
  }

  private static void buildExperimentIndex(Map<String, String> experimentMap) {
    experiments = new Column[experimentMap.size()];
    isLibrary = new boolean[experiments.length];
    int i = 0;
    for (Map.Entry<String, String> entry : experimentMap.entrySet()) {
      isLibrary[i] = entry.getKey().toLowerCase().startsWith("lib");
      Column ex = new Column(entry.getKey(), entry.getValue(), isLibrary[i]);
      experiments[i] = ex;
      ++i;
    }
    Arrays.parallelSort(experiments);
  }

  private static void indexRuns(ExecutorService service, TreeMap<String, String> dirMap) {
    try {

      int tasks = Math.min(WelviVan.threads * 8, experiments.length);
      List<Future<Multimap<String, RunEntry>>> futures = new ArrayList<>(tasks);

      for (int i = 0; i < tasks; i++) {
        final int t = i;
        Future<Multimap<String, RunEntry>> future = service.submit(() -> {
          Multimap<String, RunEntry> runMap = TreeMultimap.create();
          try {
            int from = (int)(((long)t * (long)experiments.length) / (long)tasks);
            int to = (int)(((long)(t + 1) * (long)experiments.length) / (long)tasks);
            for (int j = from; j < to; j++) {
              String psmFile = experiments[j].group + File.separator + "psm.tsv";
              TsvParserSettings settings = new TsvParserSettings();
              settings.setMaxCharsPerColumn(-1);
              settings.setLineSeparatorDetectionEnabled(true);
              settings.setHeaderExtractionEnabled(true);
              settings.getFormat().setComment('\u0000');
              settings.setMaxColumns(Utils.countColumns(psmFile, "\t"));
              TsvParser parser = new TsvParser(settings);
              List allRows = parser.parseAllRecords(new File(psmFile));
              parser.getRecordMetadata().setDefaultValueOfColumns("", new String[]{"Assigned Modifications", "Observed Modifications", "Protein", "Protein ID", "Entry Name", "Gene", "Protein Description", "Mapped Genes", "Mapped Proteins"});
              parser.getRecordMetadata().setDefaultValueOfColumns("0", new String[]{"Intensity", "Observed Mass", "Calibrated Observed Mass", "Observed M/Z", "Calibrated Observed M/Z"});
              for (Object row : allRows) {
                Record record = (Record)row;
                Utils.ScanKey scanKey = Utils.parseScanKey(record.getString("Spectrum").trim(), record.getString("Spectrum File").trim());
                RunEntry re = new RunEntry(j, scanKey.runName, experiments[j].key, experiments[j].group, experiments[j].isLibrary);
                runMap.put(experiments[j].key, re);
              }
              parser.stopParsing();
            }
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          return runMap;
        });
        futures.add(future);
      }

      for (Future<Multimap<String, RunEntry>> future : futures) {
        runsByName.putAll(future.get());
      }

      runs = runsByName.values().toArray(new RunEntry[0]);
      Arrays.parallelSort(runs);

      for (RunEntry run : runs) {
        if (dirMap.containsKey(run.name)) {
          run.lcmsPath = dirMap.get(run.name);
          continue;
        }
        Utils.log("Please specify the directory containing the spectral file corresponding to " + run.name, "ERROR");
        System.exit(1);
      }

      for (RunEntry run : runs) {
        if (WelviVan.noIonMobility && (run.lcmsPath.toLowerCase().endsWith(".d") || run.lcmsPath.toLowerCase().endsWith(".d/") || run.lcmsPath.toLowerCase().endsWith(".d\\"))) {
          Utils.log("ionmobility = 0 but the spectral file is from timsTOF (.d): " + run.lcmsPath + ". Change to ionmobility = 1", "WARNING");
          WelviVan.noIonMobility = false;
        } else if (!(WelviVan.noIonMobility || !run.lcmsPath.toLowerCase().endsWith(".raw"))) {
          Utils.log("ionmobility = 1 but the spectral file is from Thermo instrument (.raw): " + run.lcmsPath + ". Change to ionmobility = 0", "WARNING");
          WelviVan.noIonMobility = true;
        }
        if (Files.exists(Paths.get(run.lcmsPath))) continue;
        Utils.log("Cannot find " + run.lcmsPath + ".", "ERROR");
        System.exit(1);
      }

    } catch (Throwable throwable) {

      throw sneakyThrow(throwable);
    }
  }

  private static void writeIons(Site[] ions) {
    try {

      DataOutputStream out =
          new DataOutputStream(
              new BufferedOutputStream(
                  Files.newOutputStream(outputDir.resolve("ion.bin")), 16777216));

      out.writeInt(ions.length);

      for (int i = 0; i < ions.length; i++) {
        byte[] data = ions[i].toBytes();
        out.writeInt(i);
        out.writeInt(data.length);
        out.write(data);
      }

      out.close();

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  private static void writePeptides(Group[] peptides) {
    try {

      DataOutputStream out =
          new DataOutputStream(
              new BufferedOutputStream(
                  Files.newOutputStream(outputDir.resolve("peptide.bin")), 16777216));

      out.writeInt(peptides.length);

      for (int i = 0; i < peptides.length; i++) {
        byte[] data = peptides[i].toBytes();
        out.writeInt(i);
        out.writeInt(data.length);
        out.write(data);
      }

      out.close();

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  private static void writeSequences(ProteinInfo[] sequences) {
    try {

      DataOutputStream out =
          new DataOutputStream(
              new BufferedOutputStream(
                  Files.newOutputStream(outputDir.resolve("sequence.bin")), 16777216));

      out.writeInt(sequences.length);

      for (int i = 0; i < sequences.length; i++) {
        byte[] data = sequences[i].toBytes();
        out.writeInt(i);
        out.writeInt(data.length);
        out.write(data);
      }

      out.close();

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  private static void writeProteins(Signature[] proteins) {
    try {

      DataOutputStream out =
          new DataOutputStream(
              new BufferedOutputStream(
                  Files.newOutputStream(outputDir.resolve("protein.bin")), 16777216));

      out.writeInt(proteins.length);

      for (int i = 0; i < proteins.length; i++) {
        byte[] data = proteins[i].toBytes();
        out.writeInt(i);
        out.writeInt(data.length);
        out.write(data);
      }

      out.close();

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  public static void writePsms(Variant[] psms, Path path) {
    try {

      DataOutputStream out =
          new DataOutputStream(
              new BufferedOutputStream(Files.newOutputStream(path), 16777216));

      out.writeInt(psms.length);

      for (int i = 0; i < psms.length; i++) {
        byte[] data = psms[i].toBytes();
        out.writeInt(i);
        out.writeInt(data.length);
        out.write(data);
      }

      out.close();

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  public static void writeIonPsmMap(Set<Long>[] index) {
    try {
      DataOutputStream out =
          new DataOutputStream(
              new BufferedOutputStream(
                  Files.newOutputStream(outputDir.resolve("ion_psm_map.bin")), 16777216));

      out.writeInt(index.length);

      for (int i = 0; i < index.length; i++) {
        out.writeInt(i);
        if (index[i] == null) {
          out.writeInt(0);
          continue;
        }
        out.writeInt(index[i].size());
        for (Long value : index[i]) {
          out.writeLong(value.longValue());
        }
      }

      out.close();

    } catch (Throwable e) {

      throw sneakyThrow(e);
    }
  }

  public static int findExperimentIndex(String name) {
    int start = 0;
    int stop = experiments.length - 1;
    int mid = (start + stop) / 2;

    while (start <= stop) {
      mid = (start + stop) / 2;

      int cmp = experiments[mid].key.compareTo(name);

      if (cmp > 0) {
        stop = mid - 1;
      } else if (cmp < 0) {
        start = mid + 1;
      } else if (cmp == 0) {
        return mid;
      }
    }

    throw new NullPointerException(
        "Could not find experiment " + name + " from the experiment index.");
  }

  public static int findRunIndex(String name) {
    int start = 0;
    int stop = runs.length - 1;
    int mid = (start + stop) / 2;

    while (start <= stop) {
      mid = (start + stop) / 2;

      int cmp = runs[mid].name.compareTo(name);

      if (cmp > 0) {
        stop = mid - 1;
      } else if (cmp < 0) {
        start = mid + 1;
      } else if (cmp == 0) {
        return mid;
      }
    }

    throw new NullPointerException("Could not find run " + name + " from the run index.");
  }

  public static int findProteinIndex(Signature[] proteins, String name) {
    int start = 0;
    int stop = proteins.length - 1;
    int mid = (start + stop) / 2;

    while (start <= stop) {
      mid = (start + stop) / 2;

      int cmp = proteins[mid].name.compareTo(name);

      if (cmp > 0) {
        stop = mid - 1;
      } else if (cmp < 0) {
        start = mid + 1;
      } else if (cmp == 0) {
        return mid;
      }
    }

    Utils.log("Could not find protein " + name + " from the protein index.", "WARNING");
    return -1;
  }

  public static int findSequenceIndex(ProteinInfo[] items, String peptide) {
    int start = 0;
    int stop = items.length - 1;
    int mid = (start + stop) / 2;

    while (start <= stop) {
      mid = (start + stop) / 2;

      int cmp = items[mid].sequence.compareTo(peptide);

      if (cmp > 0) {
        stop = mid - 1;
      } else if (cmp < 0) {
        start = mid + 1;
      } else if (cmp == 0) {
        return mid;
      }
    }

    throw new NullPointerException(
        "Could not find sequence " + peptide + " from the sequence index.");
  }

  public static int findPeptideIndex(Group[] items, String name) {
    int start = 0;
    int stop = items.length - 1;
    int mid = (start + stop) / 2;

    while (start <= stop) {
      mid = (start + stop) / 2;

      int cmp = items[mid].label.compareTo(name);

      if (cmp > 0) {
        stop = mid - 1;
      } else if (cmp < 0) {
        start = mid + 1;
      } else if (cmp == 0) {
        return mid;
      }
    }

    throw new NullPointerException("Could not find peptide " + name + " from the peptide index.");
  }

  public static int findIonIndex(Site[] items, int pidx, int charge, int cv) {
    int ionkey = Site.encodeKey(pidx, charge, cv);
    int start = 0;
    int stop = items.length - 1;
    int mid = (start + stop) / 2;

    while (start <= stop) {
      mid = (start + stop) / 2;

      int cmp = Integer.compare(items[mid].key, ionkey);

      if (cmp > 0) {
        stop = mid - 1;
      } else if (cmp < 0) {
        start = mid + 1;
      } else if (cmp == 0) {
        return mid;
      }
    }

    throw new NullPointerException(
        "Could not find ion with peptide index " + pidx + " charge " + charge + " compensation voltage " + cv + " from the ion index.");
  }

  private static void addToIntSet(Set<Integer>[] index, int key, int value) {
    Set<Integer> set = index[key];
    if (set == null) {
      set = new HashSet();
      set.add(value);
      index[key] = set;
    } else {
      set.add(value);
    }
  }

  private static void addToLongSet(Set<Long>[] index, int key, long value) {
    Set<Long> set = index[key];
    if (set == null) {
      set = new HashSet();
      set.add(value);
      index[key] = set;
    } else {
      set.add(value);
    }
  }

  // Packs the run index into the upper 32 bits, then the scan and the rank (lowest 8 bits).
  public static long packRunKey(String runName, int scan, int rank) {
    int runIdx = IndexBuilder.findRunIndex(runName);
    if (runIdx >= 0) {
      return (long)runIdx << 32 | (long)scan << 8 | (long)rank;
    }
    throw new NullPointerException("Cannot find run " + runName + " from all run names.");
  }

  public static long packRunScanKey(String runName, int scan) {
    int runIdx = IndexBuilder.findRunIndex(runName);
    if (runIdx >= 0) {
      return (long)runIdx << 32 | (long)scan;
    }
    throw new NullPointerException("Cannot find run " + runName + " from all run names.");
  }

  public static int packIntPair(int high, int low) {
    return high << 8 | low;
  }

  public static RunEntry runOfKey(long code) {
    return IndexBuilder.runs[(int)(code >>> 32)];
  }

  public static int findCvIndex(int cv) {
    int bs = Arrays.binarySearch(compensationVoltages, cv);
    if (bs >= 0) {
      return bs;
    }
    throw new NullPointerException("Cannot find CV " + cv + " from all indexed CVs: " + Arrays.toString(compensationVoltages));
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
