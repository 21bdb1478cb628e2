package com.calvalia.melos.web.thymeleaf.view;

import com.calvalia.melos.util.StringUtil;
import com.calvalia.melos.web.contain.ContainProcessor;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.thymeleaf.spring4.view.ThymeleafView;

public class ThymeleafLayoutView extends ThymeleafView {
    
    private static final ThreadLocal<Locale> RENDER_LOCALE = new ThreadLocal<>();
    
    /**
     * Returns null unless called during render on this thread.
     */
    public static Locale currentLocale() {
        return RENDER_LOCALE.get();
    }
    
    // Included requests and requests carrying the "_melody" header get only the screen content, without the layout
    private boolean isInContain(HttpServletRequest request) {
        Integer cCount = (Integer)request.getAttribute(ContainProcessor.ContainCounterKey);
        if (cCount != null && cCount.intValue() > 0) {
            return true;
        }
        if (StringUtil.isNotBlank(request.getHeader("_melody"))) {
            return true;
        }
        return false;
    }
    
    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Chosen for this render alone: the view is cached and shared by concurrent requests, so
        // its own markup selector is left untouched.
        Set<String> markupSelectors = null;
        if (isInContain(request)) {
            markupSelectors = Collections.singleton("screen_content");
        }
        Locale before = RENDER_LOCALE.get();
        RENDER_LOCALE.set(super.getLocale());
        try {
            super.renderFragment(markupSelectors, model, request, response);
        } finally {
            // Restored in finally, even when rendering throws: an outer page keeps its locale after
            // a contained render, and a reused thread never carries one into a later request.
            RENDER_LOCALE.set(before);
        }
    }
}
