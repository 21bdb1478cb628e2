/*
 * Handles the contain attribute in HTML templates: it renders another page and puts its output
 * right after the element. The attribute value is split into flags (lazy, reload) and a target,
 * and the target is evaluated as a Thymeleaf expression. Unless the widget is lazy, the target is
 * rendered into a capturing response, either by a local include or by a remote fetch for URLs
 * containing "://". A per-thread depth counter stops runaway nesting. Each path after a successful
 * enter() calls leave() exactly once. When the widget reports isJs, a script element carrying the
 * widget data is placed before the content.
 */
package com.calvalia.melos.web.contain;

import com.calvalia.melos.profiler.TimeProfiler;
import com.calvalia.melos.util.StringUtil;
import com.calvalia.melos.util.httpclient.ConnectionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.context.WebEngineContext;
import org.thymeleaf.engine.AttributeName;
import org.thymeleaf.model.AttributeValueQuotes;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.AbstractAttributeTagProcessor;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import org.thymeleaf.standard.expression.IStandardExpression;
import org.thymeleaf.standard.expression.IStandardExpressionParser;
import org.thymeleaf.standard.expression.StandardExpressionParser;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.util.Validate;

public class ContainProcessor extends AbstractAttributeTagProcessor {

    private static final Log log = LogFactory.getLog(ContainProcessor.class);

    /**
     * The request attribute name under which the current nesting depth is published to the
     * included target.
     */
    public static final String ContainCounterKey = "_iContain";
    private static final int recursiveLevel = 20;

    private ConnectionManager connectionManager;
    /**
     * A single parser shared by all processors and threads, used only when a value contains "{".
     */
    static final IStandardExpressionParser parser = new StandardExpressionParser();

    /**
     * Holds the nesting depth per thread. It works because a RequestDispatcher include runs on the
     * calling thread, so contains nested inside an included page raise the same counter.
     */
    private static final ThreadLocal<VaryInt> count = new ThreadLocal<VaryInt>() {

        @Override
        protected VaryInt initialValue() {
            return new VaryInt();
        }

    };

    /**
     * A mutable holder, so add() and sub() change the depth in place without storing a new value
     * in the ThreadLocal.
     */
    private static final class VaryInt {

        int i = 0;

        public int add() {
            i++;
            return i;
        }

        public int sub() {
            i--;
            return i;
        }
    }

    /**
     * Returns true once the depth reaches 20, so 19 nested levels render and the 20th is refused.
     * The refused level undoes its own step, and the caller must not call leave().
     */
    private boolean enter() {
        VaryInt vi = count.get();
        int now = vi.add();
        if (now >= recursiveLevel) {
            vi.sub();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Call this only after enter() returned false. Otherwise the depth falls below its true value.
     */
    private void leave() {
        VaryInt vi = count.get();
        vi.sub();
    }

    /**
     * The name of this attribute.
     */
    private static final String ATTRIBUTE_NAME = "contain";
    /**
     * The precedence of this processor.
     */
    private static final int PRECEDENCE = 300;

    /**
     * Constructor. Binds to the contain attribute.
     */
    public ContainProcessor(final String dialectPrefix) {
        // Passing a null element name and prefixed attribute "contain" matches any HTML element
        // that carries the attribute. The final true removes the attribute from the output.
        super(TemplateMode.HTML, dialectPrefix, null, false, ATTRIBUTE_NAME, true, PRECEDENCE, true);
    }

    /**
     * A value without "{" comes back unchanged, so "/w/a" stays "/w/a". A value like "@{/w/a}" is
     * parsed and executed as a standard expression. An empty expression fails Validate before
     * anything else runs.
     */
    public static Object evaluateExpression(final ITemplateContext arguments, final String expression) {
        Validate.notNull(arguments, "arguments must not be null");
        Validate.notEmpty(expression, "expression must not be empty");
        if (!expression.contains("{")) {
            return expression;
        }
        final IStandardExpression evaluableExpression = parser.parseExpression(arguments, expression);
        return evaluableExpression.execute(arguments);
    }

    private void renderRemote(String controlName, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Opens a profiler task; the finally block closes it even when the call throws.
        if (TimeProfiler.isProfileEnable()) {
            TimeProfiler.beginTask("execute remote contain :" + controlName);
        }
        try {
            // A status other than 200 becomes an IOException. doProcess catches it, logs it and
            // inserts nothing.
            int res = connectionManager.execute(controlName, request, response, "SGET");
            if (res != 200) {
                throw new IOException("execute remote contain :" + controlName + " result:return code:" + res);
            }
        } finally {
            if (TimeProfiler.isProfileEnable()) {
                TimeProfiler.endTask();
            }
        }
    }

    private void render(String controlName, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The target writes into the given response, so when that response is a
        // ContainResponseWrapper, the output is captured instead of being sent to the client.
        request.getRequestDispatcher(controlName).include(request, response);
    }

    @Override
    protected void doProcess(ITemplateContext context, IProcessableElementTag tag, AttributeName attributeName, String attributeValue, IElementTagStructureHandler structureHandler) {
        // Returns before enter(), so this value leaves the depth counter untouched.
        if ("screen_content".equals(attributeValue)) {
            return;
        }
        if (enter()) {
            log.error("contain recursive invoked,so exist.");
            return;
        }
        Widget widget = new Widget();
        // The value splits at each "::", so a target's own colons stay in it. For example,
        // "reload::@{/w/a}" gives the tokens "reload" and "@{/w/a}".
        String lastStr = null;
        String uri = attributeValue;
        for (String part : attributeValue.split("::")) {
            String token = part.trim();
            lastStr = token;
            if ("lazy".equals(token)) {
                widget.setLazy(true);
            } else if ("reload".equals(token)) {
                widget.setReload(true);
            }
        }
        // Catches values whose last token trims to nothing. For example, "lazy:: " gives the
        // tokens "lazy" and "".
        if (StringUtil.isEmpty(lastStr)) {
            log.error("contain recursive invoked,so exist.");
            leave();
            return;
        }
        // The last token is used as the target only when it starts with one of these prefixes.
        // Otherwise the whole attribute value is evaluated.
        if (lastStr.startsWith("${#url") || lastStr.startsWith("#url") || lastStr.startsWith("@{") || lastStr.startsWith("http://") || lastStr.startsWith("https://")) {
            uri = lastStr;
        }
        String controlName;
        try {
            controlName = evaluateExpression(context, uri).toString();
        } catch (RuntimeException e) {
            leave();
            throw e;
        }
        if (StringUtil.isEmpty(controlName)) {
            log.error("contain recursive invoked,so exist.");
            leave();
            return;
        }
        widget.setUrl(controlName);

        // Stays empty for a lazy widget, so in that case only the script, if any, gets inserted.
        IModel iModelContain = context.getModelFactory().createModel();
        if (!widget.isLazy()) {
            if (context instanceof WebEngineContext) {
                WebEngineContext webEngineContext = (WebEngineContext) context;
                // Read once from a request attribute, then kept in the field and reused by every
                // later request this processor instance handles.
                if (connectionManager == null) {
                    connectionManager = (ConnectionManager) webEngineContext.getRequest().getAttribute(ConnectionManager.ATTRIBUTE_NAME);
                }
                webEngineContext.getRequest().setAttribute(ContainCounterKey, new Integer(count.get().i));
                try {
                    HttpServletRequest requestWrapper = new ContainRequestWrapper(webEngineContext.getRequest(), null);
                    ContainResponseWrapper responseWrapper = new ContainResponseWrapper(webEngineContext.getResponse());
                    if (controlName.contains("://")) {
                        this.renderRemote(controlName, requestWrapper, responseWrapper);
                    } else {
                        this.render(controlName, requestWrapper, responseWrapper);

                    }
                    widget.setContent(responseWrapper.getContent());
                } catch (ServletException | IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("error in control render.", e);
                    }
                    // On failure, neither the content nor the script is inserted. The finally
                    // block still calls leave().
                    return;
                } finally {
                    leave();
                }
            } else {
                leave();
            }
            iModelContain.add(context.getModelFactory().createText(widget.getContent()));
        } else {
            leave();
        }

        if (widget.isJs()) {
            IModel iModelScript = context.getModelFactory().createModel();
            // Sets a local variable so that [[${widget}]] in the inlined script resolves to this
            // widget.
            structureHandler.setLocalVariable("widget", widget);

            Map<String, String> attrMap = new HashMap<String, String>();
            attrMap.put("th:inline", "javascript");
            attrMap.put("type", "text/javascript");
            iModelScript.add(context.getModelFactory().createOpenElementTag("script", attrMap, AttributeValueQuotes.DOUBLE, false));
            iModelScript.add(context.getModelFactory().createText("Facewall([[${widget}]]);" + "document.currentScript.remove();"));
            iModelScript.add(context.getModelFactory().createCloseElementTag("script"));
            // Inserted at index 0, so the script comes before the captured content.
            iModelContain.insertModel(0, iModelScript);
        }

        // The true flag makes the inserted model processable, which lets th:inline in the script
        // be evaluated.
        structureHandler.insertImmediatelyAfter(iModelContain, true);
    }
}
