/*
 * Dispatches MCP JSON-RPC messages to per-feature handlers and manages the server lifecycle. The
 * Builder collects the registries, access policy, transport and observability objects. The
 * constructor fills in defaults, builds one handler per method group, derives capability flags
 * from what the builder explicitly supplied, and connects the notification manager to the
 * transport's sender. start initializes the active tool adapters and passes handleMessage to the
 * transport as its callback. stop halts the transport and then shuts down the adapters.
 * handleMessage logs client notifications, answers requests by method name, and builds the
 * initialize reply from the capability flags.
 */
package com.cydato.mcp.server;

import com.cydato.mcp.config.McpServerConfig;
import com.cydato.mcp.observability.ToolCallAuditLog;
import com.cydato.mcp.observability.ToolCallMetrics;
import com.cydato.mcp.observability.ToolCallTracer;
import com.cydato.mcp.policy.AccessPolicy;
import com.cydato.mcp.policy.CompositePolicy;
import com.cydato.mcp.policy.PatternBasedPolicy;
import com.cydato.mcp.registry.ToolRegistration;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.server.error.McpErrorPublisher;
import com.cydato.mcp.server.handler.CompletionHandler;
import com.cydato.mcp.server.handler.LoggingHandler;
import com.cydato.mcp.server.handler.PromptsGetHandler;
import com.cydato.mcp.server.handler.PromptsListHandler;
import com.cydato.mcp.server.handler.ResourcesListHandler;
import com.cydato.mcp.server.handler.ResourcesReadHandler;
import com.cydato.mcp.server.handler.ResourcesSubscribeHandler;
import com.cydato.mcp.server.handler.ResourcesTemplatesListHandler;
import com.cydato.mcp.server.handler.RootsListHandler;
import com.cydato.mcp.server.handler.SamplingHandler;
import com.cydato.mcp.server.handler.ToolsCallHandler;
import com.cydato.mcp.server.handler.ToolsListHandler;
import com.cydato.mcp.server.notification.NotificationManager;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;
import com.cydato.mcp.server.registry.PromptRegistry;
import com.cydato.mcp.server.registry.ResourceRegistry;
import com.cydato.mcp.server.transport.McpTransport;
import com.cydato.mcp.server.transport.StdioTransport;
import com.cydato.mcp.server.transport.StreamableHttpTransport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP server speaking protocol version 2025-03-26.
 *
 * <p>Handles these methods:
 * <ul>
 *   <li>initialize — capability negotiation and versioning</li>
 *   <li>tools/list, tools/call — tool discovery and execution</li>
 *   <li>resources/list, resources/read, resources/templates/list,
 *       resources/subscribe, resources/unsubscribe — resource operations</li>
 *   <li>prompts/list, prompts/get — prompt template management</li>
 *   <li>sampling/createMessage — message sampling</li>
 *   <li>logging/setLevel — client-controlled server logging</li>
 *   <li>roots/list — client roots</li>
 *   <li>completion/complete — argument auto-completion</li>
 *   <li>notifications/* — client notifications</li>
 *   <li>ping — connectivity check</li>
 * </ul>
 */
public class McpServer {

    private static final Logger log = LoggerFactory.getLogger(McpServer.class);
    /**
     * Sent back in the initialize reply and the startup log. The version the client asks for is
     * not read.
     */
    private static final String PROTOCOL_VERSION = "2025-03-26";

    private final String serverName;
    private final String serverVersion;

    // Registries
    private final VersionedToolRegistry toolRegistry;
    private final ResourceRegistry resourceRegistry;
    private final PromptRegistry promptRegistry;

    // Handlers
    private final ToolsListHandler toolsListHandler;
    private final ToolsCallHandler toolsCallHandler;
    private final ResourcesListHandler resourcesListHandler;
    private final ResourcesReadHandler resourcesReadHandler;
    private final ResourcesTemplatesListHandler resourcesTemplatesListHandler;
    private final ResourcesSubscribeHandler resourcesSubscribeHandler;
    private final PromptsListHandler promptsListHandler;
    private final PromptsGetHandler promptsGetHandler;
    private final SamplingHandler samplingHandler;
    private final LoggingHandler loggingHandler;
    private final RootsListHandler rootsListHandler;
    private final CompletionHandler completionHandler;

    // Infrastructure
    private final NotificationManager notifications;
    private final ToolCallMetrics metrics;
    private final ToolCallAuditLog auditLog;
    private final McpTransport transport;

    /**
     * Guards start and stop so that each runs only on a real state change.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    // Capability flags
    private final boolean hasResources;
    private final boolean hasPrompts;
    private final boolean hasSampling;
    private final boolean hasLogging;
    private final boolean hasRoots;

    private McpServer(Builder builder) {
        this.serverName = builder.serverName;
        this.serverVersion = builder.serverVersion;

        // Tool layer (always required)
        this.toolRegistry = builder.toolRegistry;
        // The policy is passed only to the tools/call handler and is not kept as a field.
        AccessPolicy policy = builder.policy;

        // Resource layer
        this.resourceRegistry = builder.resourceRegistry != null ? builder.resourceRegistry : new ResourceRegistry();

        // Prompt layer
        this.promptRegistry = builder.promptRegistry != null ? builder.promptRegistry : new PromptRegistry();

        // Observability
        this.metrics = builder.metrics != null ? builder.metrics : new ToolCallMetrics();
        // The metrics and audit log built here are the same objects that getMetrics and
        // getAuditLog return, so callers see what the tracer records.
        this.auditLog = builder.auditLog != null ? builder.auditLog : new ToolCallAuditLog();
        this.transport = builder.transport;

        // Notifications
        this.notifications = builder.notifications != null ? builder.notifications : new NotificationManager();

        // Register active tool count gauge
        metrics.registerActiveToolCount(() -> toolRegistry.listActive().size());

        ToolCallTracer tracer = new ToolCallTracer(metrics, auditLog);

        // Initialize handlers
        this.toolsListHandler = new ToolsListHandler(toolRegistry);
        // errorPublisher has no default and is passed through exactly as set on the builder.
        this.toolsCallHandler = new ToolsCallHandler(
            toolRegistry, policy, tracer, builder.errorPublisher,
            builder.defaultTimeoutSeconds, builder.defaultMaxRetries);

        this.resourcesListHandler = new ResourcesListHandler(resourceRegistry);
        this.resourcesReadHandler = new ResourcesReadHandler(resourceRegistry);
        this.resourcesTemplatesListHandler = new ResourcesTemplatesListHandler(resourceRegistry);
        this.resourcesSubscribeHandler = new ResourcesSubscribeHandler(notifications);

        this.promptsListHandler = new PromptsListHandler(promptRegistry);
        this.promptsGetHandler = new PromptsGetHandler(promptRegistry);

        // The default sampling function still serves sampling/createMessage. Because hasSampling
        // reads the builder's field, the capability is advertised only for a supplied function.
        this.samplingHandler = builder.samplingFunction != null
            ? new SamplingHandler(builder.samplingFunction)
            : new SamplingHandler(SamplingHandler.defaultSamplingFunction());

        this.loggingHandler = new LoggingHandler(notifications);
        this.rootsListHandler = builder.rootsListHandler != null
            ? builder.rootsListHandler
            : new RootsListHandler();

        // Completion reads the same prompt and resource registries as the list and get handlers,
        // so it sees the same entries.
        this.completionHandler = new CompletionHandler(promptRegistry, resourceRegistry);

        // Capability flags
        this.hasResources = builder.resourceRegistry != null;
        this.hasPrompts = builder.promptRegistry != null;
        this.hasSampling = builder.samplingFunction != null;
        this.hasLogging = true; // logging/setLevel is always supported
        this.hasRoots = true;    // roots/list is always supported

        // Wire notification sender to transport
        if (transport instanceof StreamableHttpTransport httpTransport) {
            notifications.addListener(httpTransport.notificationSender());
        } else if (transport instanceof StdioTransport stdioTransport) {
            notifications.addListener(stdioTransport.notificationSender());
        }
    }

    /**
     * Starts the MCP server.
     */
    public void start() {
        // compareAndSet makes concurrent or repeated start calls run the startup steps only once.
        // Later calls just log a warning.
        if (!running.compareAndSet(false, true)) {
            log.warn("MCP server already running");
            return;
        }

        log.info("Starting StreamFlow MCP server '{}' v{} [protocol {}] with {} tool(s), {} resource(s), {} prompt(s)",
            serverName, serverVersion, PROTOCOL_VERSION,
            toolRegistry.listActive().size(),
            resourceRegistry.size(),
            promptRegistry.size());

        // Initialize all tool adapters
        for (ToolRegistration reg : toolRegistry.listActive()) {
            // A failing adapter is logged and skipped. Its tool stays in the registry, and the
            // remaining adapters are still initialized.
            try {
                reg.adapter().initialize();
            } catch (Exception e) {
                log.error("Failed to initialize tool adapter '{}'", reg.descriptor().name(), e);
            }
        }

        // Start transport
        transport.start(this::handleMessage);

        log.info("MCP server started on transport: {}", transport.getClass().getSimpleName());
    }

    /**
     * Gracefully stops the MCP server.
     */
    public void stop() {
        // Returns silently when the server is not running, including when stop is called twice.
        if (!running.compareAndSet(true, false)) return;

        log.info("Stopping MCP server '{}'", serverName);

        // Stop transport
        transport.stop();

        // Shutdown all tool adapters
        for (ToolRegistration reg : toolRegistry.listAll()) {
            try {
                // Each adapter's failure is logged on its own, so one bad adapter does not prevent
                // the others from shutting down.
                reg.adapter().shutdown();
            } catch (Exception e) {
                log.error("Error shutting down tool adapter '{}'", reg.descriptor().name(), e);
            }
        }

        log.info("MCP server stopped");
    }

    /**
     * Handles an incoming MCP message and returns a response.
     * Called by the transport layer.
     */
    public JsonRpcMessage handleMessage(JsonRpcMessage message) {
        // A notification has no reply, so null is returned to the transport after it is logged.
        if (message.isNotification()) {
            handleNotification(message);
            return null;
        }

        // Notifications have already returned above, so any message that is not a request, such as
        // a response, gets INVALID_REQUEST.
        if (!message.isRequest() && !message.isNotification()) {
            return JsonRpcMessage.error(message.getId(),
                McpErrorCode.INVALID_REQUEST.code(), "Expected a request");
        }

        return switch (message.getMethod()) {
            case "initialize" -> handleInitialize(message);
            // ping is answered with an empty result object.
            case "ping" -> JsonRpcMessage.response(message.getId(), Map.of());

            // Tools
            case "tools/list" -> toolsListHandler.handle(message);
            case "tools/call" -> toolsCallHandler.handle(message);

            // Resources
            case "resources/list" -> resourcesListHandler.handle(message);
            case "resources/read" -> resourcesReadHandler.handle(message);
            case "resources/templates/list" -> resourcesTemplatesListHandler.handle(message);
            // Subscribe and unsubscribe share one handler backed by the notification manager, the
            // same one used for outgoing notifications.
            case "resources/subscribe" -> resourcesSubscribeHandler.handleSubscribe(message);
            case "resources/unsubscribe" -> resourcesSubscribeHandler.handleUnsubscribe(message);

            // Prompts
            case "prompts/list" -> promptsListHandler.handle(message);
            case "prompts/get" -> promptsGetHandler.handle(message);

            // Sampling
            case "sampling/createMessage" -> samplingHandler.handle(message);

            // Logging
            case "logging/setLevel" -> loggingHandler.handle(message);

            // Roots
            case "roots/list" -> rootsListHandler.handle(message);

            // Completion
            case "completion/complete" -> completionHandler.handle(message);

            // -32601: JSON-RPC method not found
            default -> JsonRpcMessage.error(message.getId(),
                -32601, "Unknown method: " + message.getMethod());
        };
    }

    // ─────────────────────────────────────────────
    // Notifications (client → server)
    // ─────────────────────────────────────────────

    private void handleNotification(JsonRpcMessage notification) {
        // Every client notification is only logged. A cancellation records the requestId but stops
        // no running call here.
        switch (notification.getMethod()) {
            case "notifications/initialized" -> {
                log.info("Client sent initialized notification");
            }
            case "notifications/cancelled" -> {
                Map<String, Object> params = notification.getParams();
                if (params != null) {
                    log.info("Client cancelled request: {}", params.get("requestId"));
                }
            }
            case "notifications/roots/list_changed" -> {
                log.info("Client roots list changed");
            }
            default -> log.debug("Received unknown notification: {}", notification.getMethod());
        }
    }

    // ─────────────────────────────────────────────
    // Initialize handler
    // ─────────────────────────────────────────────

    private JsonRpcMessage handleInitialize(JsonRpcMessage request) {
        // LinkedHashMap keeps capabilities in insertion order. "tools" is always advertised, with
        // listChanged set to true.
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("tools", Map.of("listChanged", true));

        if (hasResources) {
            capabilities.put("resources", Map.of(
                "subscribe", true,
                "listChanged", true));
        }

        if (hasPrompts) {
            capabilities.put("prompts", Map.of("listChanged", true));
        }

        if (hasSampling) {
            capabilities.put("sampling", Map.of());
        }

        // hasLogging is always true, so "logging" appears in every initialize reply.
        if (hasLogging) {
            capabilities.put("logging", Map.of());
        }

        // Map.of rejects null values, so serverName and serverVersion must both be non-null or
        // this line throws NullPointerException.
        Map<String, Object> result = Map.of(
            "protocolVersion", PROTOCOL_VERSION,
            "capabilities", capabilities,
            "serverInfo", Map.of(
                "name", serverName,
                "version", serverVersion
            )
        );

        // Log client info if provided
        Map<String, Object> params = request.getParams();
        // The client parameters are used only for logging. The instanceof checks skip clientInfo
        // or capabilities when they are missing or not maps.
        if (params != null) {
            Object clientInfo = params.get("clientInfo");
            if (clientInfo instanceof Map<?, ?> ci) {
                log.info("MCP initialize: client '{}' v{} connected",
                    ci.get("name"), ci.get("version"));
            }
            Object clientCaps = params.get("capabilities");
            if (clientCaps instanceof Map<?, ?> cc) {
                log.info("Client capabilities: {}", cc.keySet());
            }
        } else {
            log.info("MCP initialize: client connected");
        }

        return JsonRpcMessage.response(request.getId(), result);
    }

    // ─────────────────────────────────────────────
    // Registry mutations (notify clients)
    // ─────────────────────────────────────────────

    /**
     * Adds a tool adapter to the registry.
     * Notifies connected clients that the tool list changed.
     */
    public void registerTool(McpToolAdapter adapter) {
        // The tool is registered before initialize runs. If initialize throws, the exception
        // reaches the caller, the tool stays registered, and no notification is sent.
        toolRegistry.register(adapter);
        adapter.initialize();
        log.info("Dynamically registered tool: {}", adapter.descriptor().name());
        // Clients are told about the change only after the new adapter has initialized.
        notifications.notifyToolsListChanged();
    }

    // ─────────────────────────────────────────────
    // Accessors
    // ─────────────────────────────────────────────

    public NotificationManager getNotifications() { return notifications; }
    public ResourceRegistry getResourceRegistry() { return resourceRegistry; }
    public PromptRegistry getPromptRegistry() { return promptRegistry; }
    public RootsListHandler getRootsHandler() { return rootsListHandler; }
    public LoggingHandler getLoggingHandler() { return loggingHandler; }
    public boolean isRunning() { return running.get(); }
    public VersionedToolRegistry getToolRegistry() { return toolRegistry; }
    public ToolCallMetrics getMetrics() { return metrics; }
    public ToolCallAuditLog getAuditLog() { return auditLog; }

    // ─────────────────────────────────────────────
    // Builder
    // ─────────────────────────────────────────────

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * These defaults stay in place unless a setter or fromConfig replaces them.
         */
        private String serverName = "streamflow-mcp";
        private String serverVersion = "1.0.0";
        private VersionedToolRegistry toolRegistry;
        private ResourceRegistry resourceRegistry;
        private PromptRegistry promptRegistry;
        private AccessPolicy policy;
        private ToolCallMetrics metrics;
        private ToolCallAuditLog auditLog;
        private McpErrorPublisher errorPublisher;
        private NotificationManager notifications;
        private McpTransport transport;
        private RootsListHandler rootsListHandler;
        private Function<Map<String, Object>, Map<String, Object>> samplingFunction;
        /**
         * Both defaults go to ToolsCallHandler unchanged: 30 seconds and no retries unless set.
         */
        private int defaultTimeoutSeconds = 30;
        private int defaultMaxRetries = 0;

        public Builder serverName(String name) { this.serverName = name; return this; }
        public Builder serverVersion(String version) { this.serverVersion = version; return this; }
        public Builder registry(VersionedToolRegistry registry) { this.toolRegistry = registry; return this; }
        public Builder resourceRegistry(ResourceRegistry resourceRegistry) { this.resourceRegistry = resourceRegistry; return this; }
        public Builder promptRegistry(PromptRegistry promptRegistry) { this.promptRegistry = promptRegistry; return this; }
        public Builder policy(AccessPolicy policy) { this.policy = policy; return this; }
        public Builder metrics(ToolCallMetrics metrics) { this.metrics = metrics; return this; }
        public Builder auditLog(ToolCallAuditLog auditLog) { this.auditLog = auditLog; return this; }
        public Builder errorPublisher(McpErrorPublisher errorPublisher) {
            this.errorPublisher = errorPublisher; return this;
        }
        public Builder notifications(NotificationManager notifications) { this.notifications = notifications; return this; }
        public Builder transport(McpTransport transport) { this.transport = transport; return this; }
        public Builder rootsHandler(RootsListHandler handler) { this.rootsListHandler = handler; return this; }
        public Builder samplingFunction(Function<Map<String, Object>, Map<String, Object>> fn) {
            this.samplingFunction = fn; return this;
        }
        public Builder defaultTimeoutSeconds(int seconds) { this.defaultTimeoutSeconds = seconds; return this; }
        public Builder defaultMaxRetries(int retries) { this.defaultMaxRetries = retries; return this; }

        /**
         * Applies configuration from McpServerConfig.
         */
        public Builder fromConfig(McpServerConfig config) {
            // fromConfig overwrites any name and version set earlier, so call the setters after it
            // to override them.
            this.serverName = config.getServer().getName();
            this.serverVersion = config.getServer().getVersion();

            // Each configured policy (pattern rules, RBAC, namespace ACL) is wrapped together
            // with a policy already set on the builder, the earlier policy first. Call policy()
            // before fromConfig: a later policy() call replaces the composite and drops them.
            if (!config.getPolicies().isEmpty()) {
                addPolicy(new PatternBasedPolicy(config.getPolicies()));
            }
            if (config.getRbac().isEnabled()) {
                addPolicy(RbacPolicyFactory.create(config.getRbac()));
            }
            if (config.getNamespaceAcl().isEnabled()) {
                addPolicy(AclPolicyFactory.create(config.getNamespaceAcl()));
            }

            return this;
        }

        private void addPolicy(AccessPolicy next) {
            // Policies nest rather than flatten. For example, policy(P) followed by configured
            // pattern rules and RBAC gives Composite(Composite(P, pattern), rbac). With no earlier
            // policy, the first configured one is used directly.
            this.policy = this.policy != null ? new CompositePolicy(List.of(this.policy, next)) : next;
        }

        /**
         * Only the tool registry, policy and transport are mandatory; everything else is defaulted
         * in the constructor. With no configured policy and no policy() call, build fails.
         */
        public McpServer build() {
            // Checks run in this order, so a builder missing several required parts reports only
            // the first missing one.
            if (toolRegistry == null) throw new IllegalStateException("tool registry is required");
            if (policy == null) throw new IllegalStateException("policy is required");
            if (transport == null) throw new IllegalStateException("transport is required");
            return new McpServer(this);
        }
    }
}
