/*
 * Makes this resolver build ThymeleafLayoutView instances, which render only the screen content
 * for contained requests.
 */
package com.calvalia.melos.web.thymeleaf.view;

import org.thymeleaf.spring4.view.ThymeleafViewResolver;

public class ThymeleafLayoutViewResolver extends ThymeleafViewResolver {
    
    public ThymeleafLayoutViewResolver() {
        super.setViewClass(ThymeleafLayoutView.class);
    }
    
}
