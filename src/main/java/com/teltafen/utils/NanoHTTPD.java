/*
 * Subclasses implement the narrower serve(IHTTPSession). The inherited serve wraps each library
 * session in an adapter that forwards every call and adds getBody. getBody runs parseBody on the
 * wrapped session, which for a plain POST puts the body under the "postData" key of the map it
 * fills.
 */
package com.teltafen.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The served NanoHTTPD 2.1.1 under the name the servers import. Its sessions gain getBody(),
 * which the served class lacks: the raw POST body, read through parseBody.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    public interface IHTTPSession extends fi.iki.elonen.NanoHTTPD.IHTTPSession {
        String getBody();
    }

    public abstract Response serve(IHTTPSession session);

    @Override
    public Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        return serve(new IHTTPSession() {
            public String getBody() {
                Map<String, String> files = new HashMap<String, String>();
                try {
                    // parseBody reads the request body from the session's stream, so after getBody
                    // a second read has nothing left.
                    session.parseBody(files);
                } catch (Exception e) {
                    // Any parse failure gives null, as does a request whose body was not stored
                    // under "postData".
                    return null;
                }
                return files.get("postData");
            }
            public void execute() throws IOException { session.execute(); }
            public Map<String, String> getParms() { return session.getParms(); }
            public Map<String, String> getHeaders() { return session.getHeaders(); }
            public String getUri() { return session.getUri(); }
            public String getQueryParameterString() { return session.getQueryParameterString(); }
            public Method getMethod() { return session.getMethod(); }
            public InputStream getInputStream() { return session.getInputStream(); }
            public CookieHandler getCookies() { return session.getCookies(); }
            public void parseBody(Map<String, String> files) throws IOException, ResponseException { session.parseBody(files); }
        });
    }
}
