/*
 * Reads the instrument configurations from the header of an mzML file by streaming its XML. Each
 * instrumentConfiguration id is paired with the first cvParam that follows it, and reading stops
 * at the run element, so the spectra are never parsed. Duplicate ids keep the last pairing.
 */
package edu.umich.andykong.msfragger;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import umich.ms.datatypes.scan.props.Instrument;

public class InstrumentReader {
  /**
   * Maps each instrumentConfiguration id of an mzML file to an Instrument whose model is the value
   * (else the name) of the first cvParam inside it. A file of another kind gives an empty map.
   */
  public static Map<String, Instrument> readInstruments(String path) throws Exception {
    Map<String, Instrument> instruments = new LinkedHashMap<>();
    // The extension test ignores case, so "run.mzML" and "RUN.MZML" both match.
    if (!path.toLowerCase().endsWith(".mzml")) {
      return instruments;
    }
    try (InputStream in = Files.newInputStream(Paths.get(path))) {
      XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
      // Holds the open configuration's id and is reset to null once its cvParam is taken. Later
      // cvParams in the same configuration, and any outside one, are therefore skipped, and a
      // configuration without an id attribute records nothing.
      String id = null;
      while (xml.hasNext()) {
        if (xml.next() != XMLStreamConstants.START_ELEMENT) {
          continue;
        }
        if (xml.getLocalName().equals("instrumentConfiguration")) {
          id = xml.getAttributeValue(null, "id");
        } else if (id != null && xml.getLocalName().equals("cvParam")) {
          String value = xml.getAttributeValue(null, "value");
          instruments.put(id, new Instrument(value == null || value.isEmpty() ? xml.getAttributeValue(null, "name") : value));
          id = null;
        } else if (xml.getLocalName().equals("run")) {
          break;
        }
      }
      xml.close();
    }
    return instruments;
  }
}
