/*
 * Wraps a page in a layout template. The element carrying the layout attribute is removed, and its
 * title, its standalone link and script tags and its screen_content fragment are collected. The
 * layout is then parsed and copied into the element's place with those pieces spliced in: the
 * title after the opening head, link then script tags before the closing head, and the fragment
 * into the element marked es:contain="screen_content". A thread-local flag, raised only around the
 * layout parse, makes the template resolver look in the layout folder.
 */
package com.calvalia.melos.web.layout;

import com.calvalia.melos.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.engine.AttributeName;
import org.thymeleaf.model.ICloseElementTag;
import org.thymeleaf.model.IDocType;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IOpenElementTag;
import org.thymeleaf.model.IStandaloneElementTag;
import org.thymeleaf.model.ITemplateEvent;
import org.thymeleaf.model.IText;
import org.thymeleaf.processor.element.AbstractAttributeModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;

public class LayoutProcessor extends AbstractAttributeModelProcessor {
    /**
     * Per-thread, so renders on other threads keep resolving screens while one thread parses a
     * layout.
     */
    private static final ThreadLocal<Boolean> LAYOUT_PARSING = new ThreadLocal<Boolean>();

    public static boolean isLayout() {
        return Boolean.TRUE.equals(LAYOUT_PARSING.get());
    }

    private static final String ATTRIBUTE_NAME = "layout";
    private static final int PRECEDENCE = 0;

    public LayoutProcessor(final String dialectPrefix) {
        // Matches the prefixed layout attribute on any element, runs at precedence 0 and removes
        // the attribute after processing.
        super( TemplateMode.HTML, dialectPrefix, null, false, ATTRIBUTE_NAME, true, PRECEDENCE, true);
    }

    @Override
    protected void doProcess(ITemplateContext context, IModel model, AttributeName attributeName, String attributeValue, IElementModelStructureHandler structureHandler) {
        // Events are gathered from a copy because model is emptied further down, before the layout
        // is written into it.
        IModel modelScreen = model.cloneModel();
        {
            List<ITemplateEvent> title = new LinkedList<ITemplateEvent>();
            List<ITemplateEvent> css = new LinkedList<ITemplateEvent>();
            List<ITemplateEvent> js = new LinkedList<ITemplateEvent>();
            List<ITemplateEvent> screen = new LinkedList<ITemplateEvent>();
            boolean screenFound = false;
            boolean titleStart = false;
            int level = 0;
            // Only standalone link and script tags are collected; a standalone tag inside the
            // fragment goes into both its list and screen.
            for (int n = 0; n < modelScreen.size(); n++) {
                ITemplateEvent event = modelScreen.get(n);
                if (event instanceof IStandaloneElementTag) {
                    IStandaloneElementTag tag = (IStandaloneElementTag) event;
                    if ("link".equals(tag.getElementCompleteName())) {
                        css.add(event);
                    }
                    if ("script".equals(tag.getElementCompleteName())) {
                        js.add(event);
                    }
                }
                if (event instanceof IOpenElementTag) {
                    IOpenElementTag tag = (IOpenElementTag) event;
                    // Everything from a title open tag through its close tag goes to title,
                    // including the text between them.
                    if ("title".equals(tag.getElementCompleteName())) {
                        title.add(event);
                        titleStart = true;
                        continue;
                    } else {
                        // The first open tag whose th:fragment is exactly screen_content starts
                        // the fragment, and level then counts open minus closed tags: for <div
                        // th:fragment="screen_content"><p>x</p></div> it runs 1, 2, 1, 0.
                        if (!screenFound && "screen_content".equals(tag.getAttributeValue("th:fragment"))) {
                            screenFound = true;
                        }
                        if (screenFound) level++;
                    }

                }
                if (event instanceof ICloseElementTag) {
                    ICloseElementTag tag = (ICloseElementTag) event;
                    if ("title".equals(tag.getElementCompleteName())) {
                        title.add(event);
                        titleStart = false;
                        continue;
                    } else {
                        if (screenFound) level--;
                    }
                }

                if (titleStart) title.add(event);
                if (screenFound) {
                    screen.add(event);
                    // Level 0 means the fragment's own close tag was just added; scanning stops,
                    // so link, script or title tags after the fragment are not collected.
                    if (level == 0) break;
                }

            }

            // Removes the page element and its body; the output is rebuilt below from layout
            // events.
            model.reset();
            // LAYOUT_PARSING must be set before parseStandalone and cleared after it, even when it
            // throws, so that only this parse resolves through the layout folder. An empty attribute
            // is passed as "", and the resolver then derives the layout from the owner template.
            LAYOUT_PARSING.set(Boolean.TRUE);
            try {
                // No selectors, HTML mode, and true for useCache and failIfNotExists, so a missing
                // layout makes the parse throw.
                modelScreen = context.getConfiguration().getTemplateManager().parseStandalone(context,StringUtil.isEmpty(attributeValue)?"":attributeValue,null, TemplateMode.HTML, true, true);
                if (modelScreen != null) modelScreen = modelScreen.cloneModel();
            } finally {
                LAYOUT_PARSING.set(null);
            }


            // isEnter marks that the last copied event was a lone "\r\n" text; only non-text
            // events clear it, so repeated "\r\n" texts with only other text between them collapse
            // to the first.
            boolean isEnter=false;
            for (int x = 0; x < modelScreen.size(); x++) {
                ITemplateEvent event = modelScreen.get(x);

                if(event instanceof IText){
                    IText text = (IText) event;
                    if("\r\n".equalsIgnoreCase(text.getText())){
                        if(isEnter) continue;
                        else isEnter = true;
                    }
                }else{
                    isEnter = false;
                }


                if(event instanceof IDocType){
                    IDocType docType = (IDocType) event;
                    // An HTML5 doctype in the layout is dropped, matched case-insensitively; any
                    // other doctype is copied.
                    if("<!DOCTYPE html>".equalsIgnoreCase(docType.getDocType())) continue;
                }
                if(event instanceof IOpenElementTag){
                    IOpenElementTag tag = (IOpenElementTag) event;
                    // The page title follows the layout's opening head, preceded by a line break
                    // unless one was just written.
                    if("head".equalsIgnoreCase(tag.getElementCompleteName())){
                        model.add(event);


                        if(!isEnter){
                            model.add(context.getModelFactory().createText("\r\n"));
                            isEnter = true;
                        }
                        for(ITemplateEvent templateEvent:title){
                            model.add(templateEvent);
                        }
                        continue;
                    }else if("title".equalsIgnoreCase(tag.getElementCompleteName())){
                        continue;
                    }else if("screen_content".equalsIgnoreCase(tag.getAttributeValue("es:contain"))){
                        model.add(event);
                        for(ITemplateEvent templateEvent:screen){
                            model.add(templateEvent);
                        }
                        continue;
                    }
                }
                if(event instanceof ICloseElementTag){
                    ICloseElementTag tag = (ICloseElementTag) event;
                    // Before the closing head is copied, link tags then script tags are inserted,
                    // each run followed by a line break unless isEnter is set; the inserted tags
                    // do not clear isEnter.
                    if("head".equalsIgnoreCase(tag.getElementCompleteName())){
                        for(ITemplateEvent templateEvent:css){
                            model.add(templateEvent);
                        }
                        if(!isEnter){
                            model.add(context.getModelFactory().createText("\r\n"));
                            isEnter = true;
                        }
                        for(ITemplateEvent templateEvent:js){
                            model.add(templateEvent);
                        }
                        if(!isEnter){
                            model.add(context.getModelFactory().createText("\r\n"));
                            isEnter = true;
                        }
                    }
                    if("title".equalsIgnoreCase(tag.getElementCompleteName())){
                        continue;
                    }
                }
                model.add(event);
            }
        }
    }
}
