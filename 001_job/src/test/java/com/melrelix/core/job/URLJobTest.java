/*
 * Exercises URLJob end to end. It checks how the request body is built from parameter properties
 * according to Content-Type, and how a new job takes url, method and content from the nearest
 * group templates. It also checks that a job survives a round trip through JSON and protobuf, and
 * how diff, expand and the enable check behave. The shared postJob fixture gives a POST to a local
 * URL with two parameters, one of them holding a space, so the encoding shows in the expected
 * strings.
 */
package com.melrelix.core.job;

import static org.junit.jupiter.api.Assertions.*;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.messaging.proto.ProtoJob;
import java.net.URL;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class URLJobTest {
    private static final Name NAME = Name.parse("/ops/web/job");

    private static Property property(String name, String value, Property.Type type) {
        return new Property(name, value, type, false);
    }

    private static URLJob postJob() throws Exception {
        URLJob job = new URLJob(NAME, new URL("http://localhost/x"), URLJob.Method.POST);
        job.setProperty(property("a", "1", Property.Type.PARAMETER));
        job.setProperty(property("b", "x y", Property.Type.PARAMETER));
        return job;
    }

    @Test
    void requestBody() throws Exception {
        URLJob job = postJob();
        // With no Content-Type header the parameters are form-encoded: they are joined by &, and
        // the space in 'x y' becomes +.
        assertEquals("a=1&b=x+y", job.getEffectiveContent());
        job.setProperty(property("Content-Type", "Application/JSON; charset=utf-8", Property.Type.HEADER));
        // The header's case and its ;charset part do not stop it from selecting a JSON object
        // body; similar compares the objects without regard to key order.
        assertTrue(new JSONObject("{\"a\":\"1\",\"b\":\"x y\"}").similar(new JSONObject(job.getEffectiveContent())));
        job.setProperty(property("Content-Type", "text/plain", Property.Type.HEADER));
        // text/plain gives one unencoded name=value line per parameter.
        assertEquals("a=1\nb=x y", job.getEffectiveContent());
        job.setContent("raw\nbody");
        // Explicit content takes precedence over the parameters.
        assertEquals("raw\nbody", job.getEffectiveContent());
        // After clearContent a GET yields an empty body, even though the parameters are still set.
        assertEquals("", job.clearContent().setMethod(URLJob.Method.GET).getEffectiveContent());
    }

    @Test
    void newJobFromTemplates() {
        Map<Name, List<Property>> sets = Map.of(
                Name.parse("/ops"), List.of(property("url", "http://ops/", Property.Type.TEMPLATE),
                        property("method", "put", Property.Type.TEMPLATE), property("content", "body", Property.Type.TEMPLATE)),
                Name.parse("/ops/web"), List.of(property("url", "not a url", Property.Type.TEMPLATE),
                        property("method", "bogus", Property.Type.TEMPLATE)));
        // For /ops the URL, the lower-case method name and the content all come from that group's
        // templates, so the case of the method template does not matter.
        URLJob ops = new URLJob(Name.parse("/ops/job"), new PropertyDefaults(Name.parse("/ops"), sets));
        assertEquals("http://ops/", ops.getURL().toString());
        assertEquals(URLJob.Method.PUT, ops.getMethod());
        assertEquals(List.of("body"), ops.getContent());
        // Under /ops/web the nearer templates are invalid: the bad URL leaves the URL null and the
        // bad method falls back to GET. Content, which /ops/web does not set, still comes from
        // /ops.
        URLJob web = new URLJob(NAME, new PropertyDefaults(Name.parse("/ops/web"), sets));
        assertNull(web.getURL());
        assertEquals(URLJob.Method.GET, web.getMethod());
        assertEquals(List.of("body"), web.getContent());
    }

    @Test
    void json() throws Exception {
        URLJob job = postJob().setContent("line");
        JSONObject json = job.toJSON(true);
        // A copy parsed from the JSON shows no differences from the job, so the round trip keeps
        // the url, method, parameters and content.
        assertEquals(0, Job.parseFromJSON(json).diff(job, true).length());
        assertFalse(new URLJob(NAME, new URL("http://h/"), URLJob.Method.GET).toJSON(true).has("method"));
        // put changes json in place and returns the same object, so each later assertion sees the
        // altered object. The method name json parses as POST with an application/json content
        // type.
        URLJob parsed = (URLJob) Job.parseFromJSON(json.put("method", "json"));
        assertEquals(URLJob.Method.POST, parsed.getMethod());
        assertEquals("application/json", parsed.getContentType());
        // An unknown method name makes parsing throw JSONException, and so does a URL that cannot
        // be parsed.
        assertThrows(JSONException.class, () -> Job.parseFromJSON(json.put("method", "fetch")));
        assertThrows(JSONException.class, () -> Job.parseFromJSON(json.put("url", "nowhere")));
    }

    @Test
    void proto() throws Exception {
        URLJob job = postJob().setContent("line");
        // A full protobuf round trip through bytes, checked with diff as for JSON.
        Job parsed = Job.parseFromProto(job.toProto().build().toByteArray());
        assertEquals(0, parsed.diff(job, true).length());
        // The summary form drops the URL and all properties.
        ProtoJob.Job summary = job.toProto(true).build();
        assertFalse(summary.getUrlExt().hasUrl());
        assertEquals(0, summary.getPropertiesCount());
        ProtoJob.Job.Builder builder = job.toProto();
        // The protobuf JSON method maps the same way as the JSON name: POST plus a JSON content
        // type.
        builder.getUrlExtBuilder().setMethod(ProtoJob.URLJob.Method.JSON);
        URLJob json = (URLJob) Job.parseFromProto(builder.build().toByteArray());
        assertEquals(URLJob.Method.POST, json.getMethod());
        assertEquals("application/json", json.getContentType());
    }

    @Test
    void diffExpandCopyAndChecks() throws Exception {
        URLJob job = postJob().setContent("q=${q}");
        // diff reports only the changed fields, each as an [old, new] pair. The copy differs only
        // in url, so the result has one key.
        JSONObject diff = job.diff(new URLJob(job).setURL(new URL("http://other/")), false);
        assertEquals("[\"http://localhost/x\",\"http://other/\"]", diff.get("url").toString());
        assertEquals(1, diff.length());

        // expand substitutes the VARIABLE properties into both the URL and the content.
        job.setURL(new URL("http://${host}/${q}")).setProperty(property("host", "echo", Property.Type.VARIABLE))
                .setProperty(property("q", "1", Property.Type.VARIABLE)).expand();
        assertEquals("http://echo/1", job.getURL().toString());
        assertEquals(List.of("q=1"), job.getContent());
        // isEchoJob is true here, after expansion set the host to echo, and false for the plain
        // postJob.
        assertTrue(job.isEchoJob());
        // expand returns a URLJob, checked by the instanceof pattern; with nothing to substitute,
        // the form body is unchanged.
        assertEquals("a=1&b=x+y", postJob().expand() instanceof URLJob u ? u.getEffectiveContent() : null);

        // canEnableReason gives a message when the job cannot be enabled and null when it can.
        assertEquals("Job has no URL", new URLJob(NAME).canEnableReason());
        assertNull(job.canEnableReason());
        assertFalse(postJob().isEchoJob());
        // getHostName does not return the URL's host, which is echo at this point.
        assertEquals("agent.test", job.getHostName());
    }
}
