/*
 * Carries one peptide-spectrum match from a search into calibration. Every field is final; charge
 * is read directly and the rest through accessors. The mass accessors box primitives, so they
 * never return null.
 */
package edu.umich.andykong.msfragger.data;

/**
 * One peptide identification of an MS2 scan, as a search hands it to calibration.
 */
public class Identification {
  public final byte charge;
  private final String peptide;
  private final float[] modifications;
  private final float nTermMass;
  private final float cTermMass;
  private final double calcMass;
  private final double observedMass;
  private final double massShift;

  /**
   * modifications holds a mass delta per residue; nTermMass and cTermMass are the terminal
   * modification masses; calcMass is the calculated neutral mass; observedMass is the observed
   * neutral mass less calcMass; massShift is a known mass shift of the match (0 when none).
   */
  public Identification(byte charge, String peptide, float[] modifications, float nTermMass, float cTermMass, double calcMass, double observedMass, double massShift) {
    this.charge = charge;
    this.peptide = peptide;
    this.modifications = modifications;
    this.nTermMass = nTermMass;
    this.cTermMass = cTermMass;
    this.calcMass = calcMass;
    this.observedMass = observedMass;
    this.massShift = massShift;
  }

  public String peptide() {
    return peptide;
  }

  public float[] modifications() {
    return modifications;
  }

  public Float nTermMass() {
    return nTermMass;
  }

  public Float cTermMass() {
    return cTermMass;
  }

  public Double calcMass() {
    return calcMass;
  }

  /**
   * Each call boxes the stored primitive, so comparing two results with == compares objects, not
   * values.
   */
  public Double observedMass() {
    return observedMass;
  }

  public double massShift() {
    return massShift;
  }
}
