/*
 * Describes one run by index, name, group and result directory, and derives related file paths
 * from lcmsPath and quantPath, which callers set after construction. equals, hashCode and ordering
 * use the name only.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;

public class RunEntry implements Comparable {

	public final int index;
	public final String name;
	public final String group;
	public final String resultDir;
	public final boolean isLibrary;
	public String lcmsPath = null;
	public String quantPath = null;

	public RunEntry(int index, String name, String group, String resultDir, boolean isLibrary) {
		this.index = index;
		this.name = name;
		this.group = group;
		this.resultDir = resultDir;
		this.isLibrary = isLibrary;
	}

	/**
	 * Replaces a trailing ".quantbin2" with ".mbrbin", so "out/run1.quantbin2" becomes
	 * "out/run1.mbrbin". A path without that ending is returned unchanged.
	 */
	public String getMbrPath() {
		if (this.quantPath == null)
			throw new NullPointerException("The quant file path is null");
		
		return this.quantPath.replaceFirst("\\.quantbin2$", ".mbrbin");
	}

	/**
	 * Appends ".quantindex" to the first element returned by Utils.splitFileName for the LC-MS
	 * path. Throws until lcmsPath is set.
	 */
	public String getQuantIndexPath() {
		if (this.lcmsPath == null)
			throw new NullPointerException("The LC-MS file path is null");

		return Utils.splitFileName(this.lcmsPath, true)[0] + ".quantindex";
	}
	
	/**
	 * Resolves psm.tsv inside resultDir.
	 */
	public Path getPsmPath() {
		return Paths.get(this.resultDir).resolve("psm.tsv");
	}
	
	public int compareByName(RunEntry another) {
		return this.name.compareTo(another.name);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof RunEntry) {
			RunEntry another = (RunEntry)other;
			return this.name.contentEquals(another.name);
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

	@Override
	public int compareTo(Object other) {
		return this.compareByName((RunEntry)other);
	}

}
