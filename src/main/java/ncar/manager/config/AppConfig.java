/*
 * Spring configuration for the manager web app: it scans ncar.manager for components, pulls in
 * WebConfig, and builds the MVC plumbing by hand. One configured Jackson mapper feeds the JSON
 * view. Handler mapping is ranked first, and views are chosen by content negotiation with JSP as
 * the fallback for named views. Selected data-layer exceptions are routed to error pages, and the
 * handler adapter gets JSON and String converters ahead of its defaults.
 */
package ncar.manager.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.view.ContentNegotiatingViewResolver;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

@Configuration
@ComponentScan(basePackages = { 
		"ncar.manager" })
@Import(WebConfig.class)
public class AppConfig {

	@Bean(name="jacksonObjectMapper")
	public ObjectMapper jacksonObjectMapper() {
		final ObjectMapper mapper = new ObjectMapper();
		// A JSON "" where an object is expected is read as null instead of failing; for example
		// {"x":""} leaves an object-typed field x null.
		mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
		// Exceptions thrown while deserializing are wrapped in Jackson's JsonMappingException, so
		// callers see one exception type that carries the JSON path.
		mapper.enable(DeserializationFeature.WRAP_EXCEPTIONS);
		return mapper;
	}

	@Bean(name="requestMappingHandlerMapping")
	public RequestMappingHandlerMapping requestMappingHandlerMapping() {
		final RequestMappingHandlerMapping requestMappingHandlerMapping = new RequestMappingHandlerMapping();
		// Lower order values are consulted first, so 0 puts this mapping ahead of any handler
		// mapping with a higher order.
		requestMappingHandlerMapping.setOrder(0);
		return requestMappingHandlerMapping;
	}

	@Bean(name="contentNegotiatingViewResolver")
	public ContentNegotiatingViewResolver contentNegotiatingViewResolver() {
		final ContentNegotiatingViewResolver contentNegotiatingViewResolver =
				new ContentNegotiatingViewResolver();
		final List<View> views = new ArrayList<>(2);
		final MappingJackson2JsonView mappingJackson2JsonView =
				new MappingJackson2JsonView();
		// Inside a @Configuration class this call is intercepted and returns the singleton mapper
		// bean, so the JSON view shares the mapper configured above.
		mappingJackson2JsonView.setObjectMapper(jacksonObjectMapper());
		views.add(mappingJackson2JsonView);
		// Default views are candidates for every view name, so a request that accepts JSON can be
		// answered with the model serialized as JSON even when no JSP matches.
		contentNegotiatingViewResolver.setDefaultViews(views);
		final List<ViewResolver> viewResolverList = new ArrayList<>(1);
		final InternalResourceViewResolver internalResourceViewResolver =
				new InternalResourceViewResolver();
		// A view name such as "pageNotFound" resolves to /WEB-INF/pages/pageNotFound.jsp.
		internalResourceViewResolver.setPrefix("/WEB-INF/pages/");
		internalResourceViewResolver.setSuffix(".jsp");
		viewResolverList.add(internalResourceViewResolver);
		contentNegotiatingViewResolver.setViewResolvers(viewResolverList);
		return contentNegotiatingViewResolver;
	}

	@Bean(name="simpleMappingExceptionResolver")
	public SimpleMappingExceptionResolver simpleMappingExceptionResolver() {
		final Properties mappings = new Properties();
		// Keys are exception class names and values are view names; subclasses also match because
		// the resolver walks the exception's class hierarchy. Data-access and transaction failures
		// share the dataAccessFailure view, and unlisted exceptions are left to other resolvers.
		mappings.setProperty("org.springframework.web.servlet.NoHandlerFoundException", "pageNotFound");
		mappings.setProperty("org.springframework.dao.DataAccessException", "dataAccessFailure");
		mappings.setProperty("org.springframework.transaction.TransactionException", "dataAccessFailure");
		final SimpleMappingExceptionResolver simpleMappingExceptionResolver =
				new SimpleMappingExceptionResolver();
		simpleMappingExceptionResolver.setExceptionMappings(mappings);
		return simpleMappingExceptionResolver;
	}

	@Bean(name="resourceBundleMessageSource")
	public ResourceBundleMessageSource resourceBundleMessageSource() {
		final ResourceBundleMessageSource resourceBundleMessageSource =
				new ResourceBundleMessageSource();
		// Messages are looked up in the classpath bundle messages.properties and its locale
		// variants, such as messages_fr.properties.
		resourceBundleMessageSource.setBasename("messages");
		return resourceBundleMessageSource;
	}

	@Bean(name="stringHttpMessageConverter")
	public StringHttpMessageConverter stringHttpMessageConverter() {
		return new StringHttpMessageConverter();
	}

	@Bean(name="mappingJackson2HttpMessageConverter")
	public MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter() {
		return new MappingJackson2HttpMessageConverter();
	}

	@Bean
	public RequestMappingHandlerAdapter requestMappingHandlerAdapter() {
		final RequestMappingHandlerAdapter requestMappingHandlerAdapter =
				new RequestMappingHandlerAdapter();
		// Converters are tried in list order, so inserting at 0 and 1 puts JSON first and String
		// second, both ahead of the adapter's default converters.
		requestMappingHandlerAdapter.getMessageConverters().add(0, mappingJackson2HttpMessageConverter());
		requestMappingHandlerAdapter.getMessageConverters().add(1, stringHttpMessageConverter());
		return requestMappingHandlerAdapter;
	}

}
