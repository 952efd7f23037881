/*
 * Static helpers that send one HTTP request through RestQuery and return the response entity as a
 * string. Each builds a RestQuery for a method and URL, adds any headers and a JSON entity, and
 * executes it with or without a timeout. A non-OK response becomes an Exception whose message is
 * the status code, a colon, and then the entity when the code is positive or the result otherwise.
 * Every exception raised inside is rethrown as a plain Exception that carries only the message.
 * getResponse instead returns the raw response, or null on failure.
 */
package dksh.web;

import java.util.HashMap;
import java.util.Iterator;

public class RestCall {
  
  //-----------------------------------------------------------------
  public static String get(String url) throws Exception {
    // The try covers building, executing and the status checks, so the exceptions thrown just
    // below also pass through the catch and are rewrapped.
    try {
      RestQuery rest = new RestQuery("GET", url);
      RestQueryResponse response = rest.execute();
      // For example, status 404 with entity "missing" gives the message "404:missing".
      if(!response.isOK()) {
        // A zero or negative status code comes with no usable entity text, so the message takes
        // getResult instead.
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      // Rewrapping keeps only the message; the original exception type, cause and stack trace are
      // lost.
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static RestQueryResponse getResponse(String url) {
    // Returns the response whatever its status, so callers must check isOK themselves; any
    // exception yields null.
    try {
      RestQuery rest = new RestQuery("GET", url);
      return rest.execute();
    } catch(Exception ex) {
      return null;
    }
  }

  //-----------------------------------------------------------------
  public static String get(String url, int timeout) throws Exception {
    try {
      RestQuery rest = new RestQuery("GET", url);
      // The timeout value is passed to execute unchanged; its unit is whatever RestQuery.execute
      // expects.
      RestQueryResponse response = rest.execute(timeout);
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String get(String url, HashMap<String, String> headers) throws Exception {
    try {
      RestQuery rest = new RestQuery("GET", url);
      // Headers are added in HashMap iteration order, so their order in the request is not fixed;
      // a null map fails inside the try and surfaces as a plain Exception.
      Iterator<String> itr = headers.keySet().iterator();
      while(itr.hasNext()) {
        String header = itr.next();
        rest.addHeader(header, headers.get(header));
      }

      RestQueryResponse response = rest.execute();
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String get(String url, HashMap<String, String> headers, int timeout) throws Exception {
    try {
      RestQuery rest = new RestQuery("GET", url);
      Iterator<String> itr = headers.keySet().iterator();
      while(itr.hasNext()) {
        String header = itr.next();
        rest.addHeader(header, headers.get(header));
      }

      RestQueryResponse response = rest.execute(timeout);
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String get(String url, String body, int timeout) throws Exception {
    try {
      RestQuery rest = new RestQuery("GET", url);
      // Sends a JSON entity even with GET; otherwise it is identical to the timeout variant
      // without a body.
      rest.addEntity("application/json", body);

      RestQueryResponse response = rest.execute(timeout);
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String post(String url, String body) throws Exception {
    try {
      // Each body-carrying helper declares the entity as "application/json", so callers pass
      // already-serialised JSON text.
      RestQuery rest = new RestQuery("POST", url);
      rest.addEntity("application/json", body);
      RestQueryResponse response = rest.execute();
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String post(String url, String body, int timeout) throws Exception {
    try {
      RestQuery rest = new RestQuery("POST", url);
      rest.addEntity("application/json", body);
      RestQueryResponse response = rest.execute(timeout);
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String put(String url, String body) throws Exception {
    try {
      // PUT follows the same pattern as POST, differing only in the method name.
      RestQuery rest = new RestQuery("PUT", url);
      rest.addEntity("application/json", body);

      RestQueryResponse response = rest.execute();
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String put(String url, String body, int timeout) throws Exception {
    try {
      RestQuery rest = new RestQuery("PUT", url);
      rest.addEntity("application/json", body);

      RestQueryResponse response = rest.execute(timeout);
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String patch(String url, String body) throws Exception {
    try {
      // PATCH follows the same pattern as POST and PUT; the variant below adds only the timeout.
      RestQuery rest = new RestQuery("PATCH", url);
      rest.addEntity("application/json", body);

      RestQueryResponse response = rest.execute();
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String patch(String url, String body, int timeout) throws Exception {
    try {
      RestQuery rest = new RestQuery("PATCH", url);
      rest.addEntity("application/json", body);

      RestQueryResponse response = rest.execute(timeout);
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String post(String url, HashMap<String, String> headers, String body) throws Exception {
    try {
      RestQuery rest = new RestQuery("POST", url);
      // Caller headers are added before the JSON entity; duplicate keys are impossible because
      // they come from a map.
      Iterator<String> itr = headers.keySet().iterator();
      while(itr.hasNext()) {
        String header = itr.next();
        rest.addHeader(header, headers.get(header));
      }

      rest.addEntity("application/json", body);
      RestQueryResponse response = rest.execute();
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  //-----------------------------------------------------------------
  public static String post(String url, HashMap<String, String> headers, String body, int timeout) throws Exception {
    try {
      RestQuery rest = new RestQuery("POST", url);
      Iterator<String> itr = headers.keySet().iterator();
      while(itr.hasNext()) {
        String header = itr.next();
        rest.addHeader(header, headers.get(header));
      }

      rest.addEntity("application/json", body);
      // This is the only helper that combines custom headers, a JSON body and a timeout.
      RestQueryResponse response = rest.execute(timeout);
      if(!response.isOK()) {
        if(response.getStatusCode() > 0)
          throw new Exception(response.getStatusCode() + ":" + response.getEntity());
        throw new Exception(response.getStatusCode() + ":" + response.getResult());
      }

      return response.getEntity();
    } catch(Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }
}
