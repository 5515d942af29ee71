/*
 * Lets the servlet container start Spring MVC without a web.xml, with AppConfig as the only
 * configuration class.
 */
package ncar.manager.config;

import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * Found by the servlet container; registers a DispatcherServlet on "/" with AppConfig.
 */
public class WebAppInitializer extends AbstractAnnotationConfigDispatcherServletInitializer {

    @Override
    protected Class<?>[] getRootConfigClasses() {
        // Returning null means no separate root context is made, so every bean lives in the
        // servlet context built from AppConfig.
        return null;
    }

    @Override
    protected Class<?>[] getServletConfigClasses() {
        return new Class<?>[] { AppConfig.class };
    }

    @Override
    protected String[] getServletMappings() {
        // Mapping "/" makes the DispatcherServlet the default servlet, which handles any path not
        // matched elsewhere.
        return new String[] { "/" };
    }
}
