/*
 * An empty Spring configuration class that declares no beans.
 */
package ncar.manager.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class WebConfig {
}
