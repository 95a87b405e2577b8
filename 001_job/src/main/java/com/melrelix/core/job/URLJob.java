package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** {@link URLJob} loads a URL and optionally pass a content/string with a posted request. */
public class URLJob extends AgentJob {
    /** The {@link Logger} for this class. */
    static final Logger logger = LogUtils.getLogger(URLJob.class);

    /** The proto message type. */
    private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.URLJob".hashCode();

    /** The supported {@link Property.Type}s. */
    private static final List<Property.Type> propertyTypes =
            ArrayUtils.asList(Property.Type.PARAMETER, Property.Type.HEADER, Property.Type.VARIABLE);

    /** {@link Method} - defines the URL request method. */
    public enum Method {
        /** {@link Method#GET} */
        GET("Get", "GET"),
        /** {@link Method#POST} */
        POST("Post", "POST"),
        /** {@link Method#PUT} */
        PUT("Put", "PUT"),
        /** {@link Method#PATCH} */
        PATCH("Patch", "PATCH"),
        /** {@link Method#DELETE} */
        DELETE("Delete", "DELETE");

        /** The user friendly name. */
        private final String label;

        /** The string method name. */
        private final String method;

        /**
         * {@link Method#Method(String, String)}
         *
         * @param label the {@link #label}
         * @param method the {@link #method}
         */
        private Method(String label, String method) {
            this.label = label;
            this.method = method;
        }

        /** @return the label */
        public String getLabel() {
            return label;
        }

        /** @return the method */
        public String getMethod() {
            return method;
        }

        /** The proto mapping. */
        private static final EnumMap<Method, ProtoJob.URLJob.Method> methodMap =
                new EnumMap<>(Method.class, ProtoJob.URLJob.Method.class);

        /**
         * {@link Method#fromProto(ProtoJob.URLJob.Method)}.
         *
         * @param method the proto value.
         * @return the {@link Method}.
         */
        public static Method fromProto(ProtoJob.URLJob.Method method) {
            return methodMap.getA(method);
        }

        /**
         * {@link Method#toProto()}.
         *
         * @return the proto value.
         */
        public ProtoJob.URLJob.Method toProto() {
            return methodMap.getB(this);
        }
    }

    /** The JSON property name for {@link #url}. */
    public static final String JSON_URL = "url";
    /** The JSON property name for {@link #method}. */
    public static final String JSON_METHOD = "method";
    /** The JSON property name for {@link #content}. */
    public static final String JSON_CONTENT = "content";

    /** The name of the content type header. */
    public static final String CONTENT_TYPE = "Content-Type";
    /** The value of the content type form header. */
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    /** The value of the content type json header. */
    public static final String CONTENT_TYPE_JSON = "application/json";
    /** The value of the content type text header. */
    public static final String CONTENT_TYPE_TEXT = "text/plain";

    /** The agents {@link #hostName}. */
    private static String hostName = Configs.get("MELRELIX_AGENT_HOST_NAME_URL", Program.getOs());

    /** The URL. */
    private URL url = null;
    /** The {@link Method}. */
    private Method method = Method.GET;
    /** The content. */
    private List<String> content = new ArrayList<>();

    /** {@link URLJob#URLJob()} creates an empty {@link URLJob}. */
    public URLJob() {
        super();
        init();
    }

    /**
     * {@link URLJob#URLJob(Job)} copy constructor.
     *
     * @param job the url {@link URLJob}.
     */
    public URLJob(Job job) {
        super(job);
        init();
        // URL, method and content are taken over only from another URLJob; any other job type
        // leaves the URL null, the method GET and no content.
        if (job instanceof URLJob) {
            URLJob j = (URLJob) job;
            url = j.url;
            method = j.method;
            content.addAll(j.content);
        }
    }

    /**
     * {@link URLJob#URLJob(Name)} creates an empty named value {@link URLJob}.
     *
     * @param name the {@link Name}.
     */
    public URLJob(Name name) {
        // A null defaults argument skips all template lookups.
        this(name, null);
    }

    /**
     * {@link URLJob#URLJob(Name, URL, Method)} creates named {@link URLJob} with a given {@link
     * #url} and {@link #method}.
     *
     * @param name the {@link Name}.
     * @param url the {@link #url}.
     * @param method the {@link #method}.
     */
    public URLJob(Name name, URL url, Method method) {
        super(name);
        init();
        setURL(url);
        this.method = method;
    }

    /**
     * {@link URLJob#URLJob(Name, PropertyDefaults)}.
     *
     * @param name the job {@link Name}.
     * @param defaults the {@link PropertyDefaults} or null if unused.
     */
    public URLJob(Name name, PropertyDefaults defaults) {
        super(name, defaults);
        init();

        if (defaults != null) {
            String s = defaults.getTemplateValue(JSON_URL, false);
            if (!StringUtils.isNullOrEmpty(s)) {
                try {
                    // An invalid template URL is logged, and the URL stays null.
                    url = new URL(s);
                } catch (Exception e) {
                    Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_URL, s, e.getMessage());
                }
            }
            s = defaults.getTemplateValue(JSON_METHOD);
            if (!StringUtils.isNullOrEmpty(s)) {
                try {
                    // The name is upper-cased so "post" matches POST; an unknown name is logged
                    // and GET is kept.
                    method = Method.valueOf(s.toUpperCase());
                } catch (Exception e) {
                    Localise.logInfo(logger, "Invalid %1$s - %2$s - %3$s", JSON_METHOD, s, e.getMessage());
                }
            }
            s = defaults.getTemplateValue(JSON_CONTENT);
            if (!StringUtils.isNullOrEmpty(s)) {
                setContent(s);
            }
        }
    }

    /** {@link URLJob#init()}. */
    private void init() {
        // Every constructor calls this, so each URL job supports START and KILL.
        addAction(Action.START);
        addAction(Action.KILL);
    }

    /** @return the URLJob {@link Type}. */
    @Override
    public Type getType() {
        return Type.URL;
    }

    /** @return {@link #getDefaultPropertyType()}. */
    @Override
    public Property.Type getDefaultPropertyType() {
        return Property.Type.PARAMETER;
    }

    /** @return {@link #getPropertyTypes()}. */
    @Override
    public List<Property.Type> getPropertyTypes() {
        return propertyTypes;
    }

    /** {@link #isEchoJob()}. */
    @Override
    public boolean isEchoJob() {
        return NetUtils.isEchoHost(url);
    }

    /** @return {@link #canEnableReason()}. */
    @Override
    public String canEnableReason() {
        // A job without a URL cannot be enabled, whatever the base class allows.
        if (StringUtils.isNullOrEmpty(url)) return Localise.format("Job has no URL");
        return super.canEnableReason();
    }

    /** @return {@link #getHostName()}. */
    @Override
    public String getHostName() {
        // This value is static and read from configuration once, when the class loads, so all URL
        // jobs report the same host.
        return hostName;
    }

    /** @return the {@link #url}. */
    public URL getURL() {
        return url;
    }

    /**
     * {@link #setURL(URL)}.
     *
     * @param url the {@link #url}.
     * @return the {@link URLJob}.
     */
    public URLJob setURL(URL url) {
        this.url = url;
        return this;
    }

    /** @return the {@link #method}. */
    public Method getMethod() {
        return method;
    }

    /**
     * {@link #setMethod(Method)}.
     *
     * @param method the {@link #method}.
     * @return the {@link URLJob}.
     */
    public URLJob setMethod(Method method) {
        this.method = method;
        return this;
    }

    /** @return the content. */
    public List<String> getContent() {
        return content;
    }

    /** @return true if has content. */
    public boolean hasContent() {
        return !content.isEmpty();
    }

    /**
     * {@link #clearContent()}.
     *
     * @return the {@link URLJob}.
     */
    public URLJob clearContent() {
        content.clear();
        return this;
    }

    /**
     * {@link #setContent(List)}.
     *
     * @param lines the lines to set.
     * @return the {@link URLJob}.
     */
    public URLJob setContent(List<String> lines) {
        return clearContent().addContent(lines);
    }

    /**
     * {@link #setContent(String...)}.
     *
     * @param lines the lines to set.
     * @return the {@link URLJob}.
     */
    public URLJob setContent(String... lines) {
        return clearContent().addContent(lines);
    }

    /**
     * {@link #addContent(String...)}.
     *
     * @param lines the lines to add.
     * @return the {@link URLJob}.
     */
    public URLJob addContent(String... lines) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, lines);
        return addContent(list);
    }

    /**
     * {@link #addContent(List)}.
     *
     * @param lines the lines to add.
     * @return the {@link URLJob}.
     */
    public URLJob addContent(List<String> lines) {
        for (String line : lines) {
            // Each entry is split on newlines so the list never holds a multi-line entry; "a\nb"
            // becomes "a" and "b". String.split drops trailing empty pieces, so "a\n" adds only
            // "a", while "" adds one empty entry and makes hasContent true.
            Collections.addAll(content, line.split("\\n"));
        }
        return this;
    }

    /**
     * Get the content type.
     *
     * @return the {@link #getContentType(boolean)}.
     */
    public String getContentType() {
        return getContentType(false);
    }

    /**
     * Get the content type.
     *
     * @param full the full value with comment?
     * @return the content type, or {@link #CONTENT_TYPE_FORM} if not configured.
     */
    public String getContentType(boolean full) {
        for (Property property : getProperties(Property.Type.HEADER)) {
            if (property.getName().equalsIgnoreCase(CONTENT_TYPE)) {
                // The first HEADER property whose name matches Content-Type, ignoring case,
                // decides the type; later duplicates are ignored.
                return full
                        ? property.getValue()
                        : StringUtils.stripComment(property.getValue(), ";").toLowerCase();
            }
        }
        // With no Content-Type header, bodies are built as form data.
        return CONTENT_TYPE_FORM;
    }

    /**
     * Get the effective content.
     *
     * @return the effective content.
     */
    public String getEffectiveContent() {
        // Explicit content always wins. A body is built from PARAMETER properties only when no
        // content is set and the method is not GET.
        if (!hasContent() && method != Method.GET) {
            // The type is compared in its short, lowercased form, so a header differing only in
            // case or trailing parameters still selects a branch; any unlisted type gives an empty
            // body.
            switch (getContentType()) {
                case CONTENT_TYPE_FORM:
                    return getFormContent();
                case CONTENT_TYPE_JSON:
                    return getJsonContent();
                case CONTENT_TYPE_TEXT:
                    return getTextContent();
                default:
                    return "";
            }
        }
        // For GET with stored content, the content is still returned, joined with newlines.
        return StringUtils.join("\n", content);
    }

    /**
     * Get the form content.
     *
     * @return the form content.
     */
    public String getFormContent() {
        // LinkedHashMap keeps the property order in the query string; a repeated name keeps its
        // position but takes the last value.
        Map<String, String> props = new LinkedHashMap<>();
        for (Property property : getProperties(Property.Type.PARAMETER)) {
            props.put(property.getName(), property.getValue());
        }
        return NetUtils.getParameterString(props);
    }

    /**
     * Get the JSON content.
     *
     * @return the JSON content.
     */
    public String getJsonContent() {
        JSONObject data = new JSONObject();
        for (Property property : getProperties(Property.Type.PARAMETER)) {
            // A literal backslash-n in a value becomes a real newline before encoding; JSONObject
            // escapes it again in the output. A repeated parameter name overwrites the earlier
            // one.
            data.put(property.getName(), property.getValue().replace("\\n", "\n"));
        }
        // No parameters gives "" rather than "{}", matching the other body builders.
        return data.length() > 0 ? data.toString() : "";
    }

    /**
     * Get the text content.
     *
     * @return the text content.
     */
    public String getTextContent() {
        List<String> lines = new ArrayList<>();
        for (Property property : getProperties(Property.Type.PARAMETER)) {
            // Lines are written as name=value with no encoding of either side.
            lines.add(property.getName() + "=" + property.getValue());
        }
        return StringUtils.join("\n", lines);
    }

    /**
     * {@link #expand(VariableFormatter)}.
     *
     * @param formatter the {@link VariableFormatter}.
     * @return the {@link URLJob}.
     */
    @Override
    protected Job expand(VariableFormatter formatter) {
        super.expand(formatter);
        if (url != null) {
            try {
                // On a malformed expansion the unexpanded URL is kept and only an error is logged.
                url = new URL(formatter.expand(url.toString()));
            } catch (MalformedURLException e) {
                Localise.logError(logger, "Could not expand %1$s - %2$s", url.toString(), e.getMessage());
            }
        }
        // The whole content is expanded as one string and re-split through setContent, so a
        // variable that expands to several lines ends up as separate entries. No content stays none.
        if (hasContent()) setContent(formatter.expand(StringUtils.join("\n", content)));
        return this;
    }

    /**
     * {@link #diff(Job, boolean)}.
     *
     * @param that the {@link URLJob} to compare with.
     * @param showSecrets show secrets?
     * @return the diff(s), empty if there are none.
     */
    @Override
    public JSONObject diff(Job that, boolean showSecrets) {
        JSONObject diffs = super.diff(that, showSecrets);
        if (that instanceof URLJob) {
            URLJob uThat = (URLJob) that;
            // Field diffs are added only when both jobs are URLJobs; otherwise only the base diff
            // is returned.
            JSONArray diff = Diff.diff(url, uThat.url);
            if (diff.length() > 0) diffs.put(JSON_URL, diff);
            diff = Diff.diff(method, uThat.method);
            if (diff.length() > 0) diffs.put(JSON_METHOD, diff);
            diff = Diff.diff(content, uThat.content);
            if (diff.length() > 0) diffs.put(JSON_CONTENT, diff);
        }
        return diffs;
    }

    /**
     * {@link #toJSON(boolean)} - converts "this" job onto a {@link JSONObject}.
     *
     * @param showSecrets include any secrets?
     * @return the job {@link JSONObject}.
     */
    @Override
    public JSONObject toJSON(boolean showSecrets) {
        JSONObject json = super.toJSON(showSecrets);
        if (url != null) json.put(JSON_URL, url.toString());
        // GET is left out because it is the default; fromJSON restores GET when the key is absent,
        // so both sides must keep the same default.
        if (method != Method.GET) json.put(JSON_METHOD, method.toString());
        if (hasContent()) {
            JSONArray array = new JSONArray();
            for (String line : content) {
                array.put(line);
            }
            json.put(JSON_CONTENT, array);
        }
        return json;
    }

    /**
     * {@link #fromJSON(JSONObject)}.
     *
     * @param json the json to process.
     * @return the job.
     */
    @Override
    public URLJob fromJSON(JSONObject json) {
        super.fromJSON(json);
        if (json.has(JSON_URL)) {
            try {
                url = new URL(json.getString(JSON_URL));
            } catch (MalformedURLException e) {
                throw new JSONException(
                        Localise.format("invalid %1$s - %2$s - %3$s", JSON_URL, json.get(JSON_URL).toString(), e.getMessage()));
            }
        } else {
            // An absent URL resets the field, so reloading into an existing instance does not keep
            // an earlier URL.
            url = null;
        }
        if (json.has(JSON_METHOD)) {
            try {
                method = Method.valueOf(json.getString(JSON_METHOD).toUpperCase());
            } catch (IllegalArgumentException e) {
                // "JSON" is accepted as a method value; it becomes POST plus a JSON Content-Type
                // header, so getEffectiveContent builds a JSON body.
                if (json.getString(JSON_METHOD).equalsIgnoreCase("JSON")) {
                    method = Method.POST;
                    setProperty(new Property(CONTENT_TYPE, CONTENT_TYPE_JSON, Property.Type.HEADER, false));
                } else {
                    throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_METHOD, json.get(JSON_METHOD).toString()));
                }
            }
        } else {
            method = Method.GET;
        }
        if (json.has(JSON_CONTENT)) {
            JSONArray array = json.getJSONArray(JSON_CONTENT);
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                lines.add(array.getString(i));
            }
            setContent(lines);
        }
        return this;
    }

    /**
     * {@link #getMessageType()}.
     *
     * @return the messages type.
     */
    @Override
    public int getMessageType() {
        return MESSAGE_TYPE;
    }

    /**
     * {@link #toProto(boolean)} - converts "this" job onto a proto job.
     * @param summary just include summary content?
     * @return the proto job.
     */
    @Override
    public ProtoJob.Job.Builder toProto(boolean summary) {
        ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
        ProtoJob.URLJob.Builder builder = ProtoJob.URLJob.newBuilder();
        // In summary mode the extension is still attached, but without URL, method or content.
        if (!summary) {
            if (url != null) builder.setUrl(url.toString());
            builder.setMethod(method.toProto());
            if (hasContent()) builder.addAllContent(content);
        }
        baseBuilder.setUrlExt(builder);
        return baseBuilder;
    }

    /**
     * {@link #fromProto(byte[])}.
     *
     * @param data the raw proto data.
     * @return the job.
     * @throws InvalidProtocolBufferException invalid proto buffer
     */
    @Override
    public URLJob fromProto(byte[] data) throws InvalidProtocolBufferException {
        // A malformed buffer throws here before any base or URL field is changed.
        ProtoJob.URLJob proto = ProtoJob.Job.parseFrom(data).getUrlExt();
        super.fromProto(data);
        try {
            // Unlike fromJSON, a bad URL here is logged and left null instead of failing the whole
            // load.
            url = proto.hasUrl() ? new URL(proto.getUrl()) : null;
        } catch (MalformedURLException e) {
            url = null;
            Localise.logError(logger, "Could not parse - %1$s - %2$s", proto.getUrl(), e.getMessage());
        }
        method = Method.fromProto(proto.getMethod());
        // A proto method with no matching Method gives null. The proto "JSON" value maps to POST
        // with a JSON header, as in fromJSON; anything else falls back to GET.
        if (method == null) {
            if (proto.getMethod().toString().equals("JSON")) {
                method = Method.POST;
                setProperty(new Property(CONTENT_TYPE, CONTENT_TYPE_JSON, Property.Type.HEADER, false));
            } else {
                method = Method.GET;
                Localise.logError(logger, "Unsupported method, defaulting to GET - %1$s", proto.getMethod().toString());
            }
        }
        // Content is replaced as stored in the message and is not re-split on newlines.
        content.clear();
        content.addAll(proto.getContentList());
        return this;
    }
}
