package ncar.manager;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;

import ncar.manager.config.AppConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Runs requests through the real AppConfig web context, on settings and data that TestData lays
 * out once, before the context (shared by all test classes) reads them.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = AppConfig.class)
public abstract class EndpointTest {

    protected static File root;

    @Autowired
    private WebApplicationContext context;

    protected MockMvc mvc;

    @BeforeClass
    public static void layOutData() throws Exception {
        if (root == null) {
            root = Files.createTempDirectory(new File("target").toPath(), "crme").toFile();
            TestData.layOut(root);
            System.setProperty("crme.content.root.path", new File(root, "config").getPath());
        }
    }

    @Before
    public void buildMvc() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /** POSTs a JSON body written with single quotes; the answer must be 200. */
    protected JsonNode post(String url, String body) throws Exception {
        String answer = mvc.perform(MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON)
                .content(body.replace('\'', '"'))).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString();
        return new ObjectMapper().readTree(answer);
    }

    /** A data-structure request body for model M1, member r1i1p1, variable tas, plus more fields. */
    protected static String request(String more) {
        return "{'model': 'M1', 'ensMember': 'r1i1p1', 'variable': 'tas', 'period': '" + TestData.PERIOD + "', "
                + more + "}";
    }
}
