// Stand-in for the MS file toolbox's software record (the toolbox version this code needs is served
// by no registry): a name and a version, written into the mzML software list.
package umich.ms.datatypes.lcmsrun;

public record MsSoftware(String name, String version) {
}
