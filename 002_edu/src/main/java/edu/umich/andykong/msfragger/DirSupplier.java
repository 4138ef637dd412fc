/*
 * Functional interface whose single method supplies a directory Path.
 */
package edu.umich.andykong.msfragger;

import java.nio.file.Path;

@FunctionalInterface
interface DirSupplier {
    public Path getDir();
}
