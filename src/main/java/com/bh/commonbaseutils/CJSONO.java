/*
 * Parses JSON text with json-simple, building every nested object and array as this package's own
 * map and list types.
 */
package com.bh.commonbaseutils;

import com.bh.icommonbaseutils.IJSONO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A JSON object; parse builds its objects as CJSONO and its arrays as CJSONA.
 */
public class CJSONO extends HashMap<String, Object> implements IJSONO {

  /**
   * json-simple calls this factory for every object and array it meets while parsing.
   */
  private static final ContainerFactory FACTORY = new ContainerFactory() {
    @Override
    public Map createObjectContainer() {
      return new CJSONO();
    }

    @Override
    public List creatArrayContainer() {
      return new CJSONA();
    }
  };

  public static CJSONO parse(String jsonText) throws ParseException {
    // The text must be a JSON object at its top level, or the cast fails; malformed text throws
    // ParseException.
    return (CJSONO) new JSONParser().parse(jsonText, FACTORY);
  }

  @Override
  public Object get(String key) {
    // Implements IJSONO's get(String) on the map; a missing key gives null.
    return super.get(key);
  }
}
