// Stand-in for the MS file toolbox's instrument description (the toolbox version this code needs is
// served by no registry): an instrument's model name.
package umich.ms.datatypes.scan.props;

public record Instrument(String model) {
}
