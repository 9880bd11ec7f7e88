// Stand-in for the MS file toolbox's mzML writer (the toolbox version this code needs is served by
// no registry). It writes an mzML 1.1 document with the JDK's XML stream writer, on one thread:
// threadCount is accepted and not used.
package umich.ms.fileio.filetypes.mzml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;

public class MZMLWriter {
  private final List<MsSoftware> software;
  private final String dataProcessingId;
  private final List<String> processingMethods;
  private final boolean compress;

  /** processingMethods holds the XML of each processing method, see ProcessingMethod. */
  public MZMLWriter(List<MsSoftware> software, String dataProcessingId, List<String> processingMethods, int threadCount, boolean compress) {
    this.software = software;
    this.dataProcessingId = dataProcessingId;
    this.processingMethods = processingMethods;
    this.compress = compress;
  }

  /** A processing method; processingMethodType holds its XML element with every param added so far. */
  public static class ProcessingMethod {
    private final String start;
    private final StringBuilder params = new StringBuilder();
    public String processingMethodType;

    public ProcessingMethod(int order, String softwareRef) {
      start = "<processingMethod order=\"" + order + "\" softwareRef=\"" + escape(softwareRef) + "\">";
      update();
    }

    public void addParams(String name, String value) {
      params.append("<userParam name=\"").append(escape(name)).append("\" value=\"").append(escape(value)).append("\"/>");
      update();
    }

    public void addCvParams(PSIMSCV term) {
      params.append("<cvParam cvRef=\"MS\" accession=\"").append(term.accession).append("\" name=\"").append(term.cvName).append("\"/>");
      update();
    }

    private void update() {
      processingMethodType = start + params + "</processingMethod>";
    }

    private static String escape(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
  }

  /**
   * Writes the scans to outPath. sourceFileSha1, when not null, is written as the SHA-1 of the
   * source file inPath.
   */
  public void writeMzML(String inPath, String runId, String nativeIdFormat, IScan[] scans, String outPath, String sourceFileSha1,
                        Map<String, Instrument> instruments) throws IOException, XMLStreamException {
    try (Writer out = Files.newBufferedWriter(Paths.get(outPath))) {
      XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
      xml.writeStartDocument("UTF-8", "1.0");
      element(xml, false, "mzML", "xmlns", "http://psi.hupo.org/ms/mzml", "version", "1.1.0");
      element(xml, false, "cvList", "count", "2");
      element(xml, true, "cv", "id", "MS", "fullName", "Proteomics Standards Initiative Mass Spectrometry Ontology");
      element(xml, true, "cv", "id", "UO", "fullName", "Unit Ontology");
      xml.writeEndElement();
      element(xml, false, "fileDescription");
      element(xml, true, "fileContent");
      element(xml, false, "sourceFileList", "count", "1");
      File source = new File(inPath).getAbsoluteFile();
      element(xml, false, "sourceFile", "id", "RAW1", "name", source.getName(), "location", source.getParentFile().toURI().toString());
      cvParam(xml, nativeIdFormat, "native spectrum identifier format", "");
      if (sourceFileSha1 != null) {
        cvParam(xml, "MS:1000569", "SHA-1", sourceFileSha1);
      }
      xml.writeEndElement();
      xml.writeEndElement();
      xml.writeEndElement();
      element(xml, false, "softwareList", "count", String.valueOf(software.size()));
      for (MsSoftware s : software) {
        element(xml, false, "software", "id", s.name(), "version", s.version());
        cvParam(xml, "MS:1000531", "software", s.name());
        xml.writeEndElement();
      }
      xml.writeEndElement();
      element(xml, false, "instrumentConfigurationList", "count", String.valueOf(instruments.size()));
      for (Map.Entry<String, Instrument> instrument : instruments.entrySet()) {
        element(xml, false, "instrumentConfiguration", "id", instrument.getKey());
        cvParam(xml, "MS:1000031", "instrument model", instrument.getValue().model());
        xml.writeEndElement();
      }
      xml.writeEndElement();
      element(xml, false, "dataProcessingList", "count", "1");
      element(xml, false, "dataProcessing", "id", dataProcessingId);
      for (String method : processingMethods) {
        // The methods come as XML: close the open start tag, then write them through as they are.
        xml.writeCharacters("");
        xml.flush();
        out.write(method);
      }
      xml.writeEndElement();
      xml.writeEndElement();
      element(xml, false, "run", "id", runId);
      if (!instruments.isEmpty()) {
        xml.writeAttribute("defaultInstrumentConfigurationRef", instruments.keySet().iterator().next());
      }
      element(xml, false, "spectrumList", "count", String.valueOf(scans.length), "defaultDataProcessingRef", dataProcessingId);
      for (int i = 0; i < scans.length; ++i) {
        writeSpectrum(xml, i, scans[i]);
      }
      xml.writeEndDocument();
      xml.close();
    }
  }

  private void writeSpectrum(XMLStreamWriter xml, int index, IScan scan) throws XMLStreamException, IOException {
    element(xml, false, "spectrum", "index", String.valueOf(index), "id", "scan=" + scan.getNum(),
        "defaultArrayLength", String.valueOf(scan.getMzs().length));
    cvParam(xml, "MS:1000511", "ms level", String.valueOf(scan.getMsLevel()));
    if (scan.getMsLevel() == 1) {
      cvParam(xml, "MS:1000579", "MS1 spectrum", "");
    } else {
      cvParam(xml, "MS:1000580", "MSn spectrum", "");
    }
    element(xml, false, "scanList", "count", "1");
    element(xml, false, "scan");
    cvParam(xml, "MS:1000016", "scan start time", String.valueOf(scan.getRt()), "unitCvRef", "UO", "unitAccession", "UO:0000031", "unitName", "minute");
    xml.writeEndElement();
    xml.writeEndElement();
    if (scan.getMsLevel() > 1) {
      element(xml, false, "precursorList", "count", "1");
      element(xml, false, "precursor");
      element(xml, false, "selectedIonList", "count", "1");
      element(xml, false, "selectedIon");
      cvParam(xml, "MS:1000744", "selected ion m/z", String.valueOf(scan.getPrecursorMz()));
      cvParam(xml, "MS:1000041", "charge state", String.valueOf(scan.getPrecursorCharge()));
      xml.writeEndElement();
      xml.writeEndElement();
      xml.writeEndElement();
      xml.writeEndElement();
    }
    element(xml, false, "binaryDataArrayList", "count", "2");
    writeArray(xml, scan.getMzs(), "MS:1000514", "m/z array", "MS:1000040", "m/z");
    writeArray(xml, scan.getIntensities(), "MS:1000515", "intensity array", "MS:1000131", "number of detector counts");
    xml.writeEndElement();
    xml.writeEndElement();
  }

  /** Writes the values as base64 of little-endian 32-bit floats, zlib-compressed when asked. */
  private void writeArray(XMLStreamWriter xml, float[] values, String accession, String name, String unitAccession, String unitName)
      throws XMLStreamException, IOException {
    ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    buffer.asFloatBuffer().put(values);
    byte[] bytes = buffer.array();
    if (compress) {
      ByteArrayOutputStream compressed = new ByteArrayOutputStream();
      try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
        deflater.write(bytes);
      }
      bytes = compressed.toByteArray();
    }
    String encoded = Base64.getEncoder().encodeToString(bytes);
    element(xml, false, "binaryDataArray", "encodedLength", String.valueOf(encoded.length()));
    cvParam(xml, "MS:1000521", "32-bit float", "");
    if (compress) {
      cvParam(xml, "MS:1000574", "zlib compression", "");
    } else {
      cvParam(xml, "MS:1000576", "no compression", "");
    }
    cvParam(xml, accession, name, "", "unitCvRef", "MS", "unitAccession", unitAccession, "unitName", unitName);
    element(xml, false, "binary");
    xml.writeCharacters(encoded);
    xml.writeEndElement();
    xml.writeEndElement();
  }

  private static void element(XMLStreamWriter xml, boolean empty, String name, String... attributes) throws XMLStreamException {
    if (empty) {
      xml.writeEmptyElement(name);
    } else {
      xml.writeStartElement(name);
    }
    for (int i = 0; i < attributes.length; i += 2) {
      xml.writeAttribute(attributes[i], attributes[i + 1]);
    }
  }

  private static void cvParam(XMLStreamWriter xml, String accession, String name, String value, String... unit) throws XMLStreamException {
    element(xml, true, "cvParam", "cvRef", "MS", "accession", accession, "name", name, "value", value);
    for (int i = 0; i < unit.length; i += 2) {
      xml.writeAttribute(unit[i], unit[i + 1]);
    }
  }
}
