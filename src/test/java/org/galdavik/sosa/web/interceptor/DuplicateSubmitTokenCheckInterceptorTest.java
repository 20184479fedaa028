/*
 * Drives DuplicateSubmitTokenCheckInterceptor through a standalone MockMvc whose controller
 * answers /save.do, /save.htm and a failing /fail.do, with every request in a test sharing one
 * session. Each mvc call builds a fresh interceptor from a list of checked URL suffixes and a
 * timeout. The tests then repeat form tokens to see which submissions pass and which are refused,
 * before and after the timeout runs out.
 */
package org.galdavik.sosa.web.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

class DuplicateSubmitTokenCheckInterceptorTest {

    @Controller
    static class FormController {
        @PostMapping({"/save.do", "/save.htm"})
        @ResponseBody
        String save() {
            return "saved";
        }

        @PostMapping("/fail.do")
        String fail() {
            throw new IllegalStateException("handler failed");
        }
    }

    /**
     * JUnit 5 creates a new test instance per method by default, so each test starts with an empty
     * session that all its requests share.
     */
    private final MockHttpSession session = new MockHttpSession();

    /**
     * An empty extension list leaves every URL unchecked, as uncheckedRequestsPassTwice relies on;
     * the tests pair timeouts with Thread.sleep values just above them.
     */
    private MockMvc mvc(int timeout, String... blackExtensions) {
        DuplicateSubmitTokenCheckInterceptor interceptor = new DuplicateSubmitTokenCheckInterceptor();
        interceptor.setBlackExtensions(Arrays.asList(blackExtensions));
        interceptor.setTimeout(timeout);
        return MockMvcBuilders.standaloneSetup(new FormController()).addInterceptors(interceptor).build();
    }

    private MockHttpServletRequestBuilder form(String url, String token) {
        MockHttpServletRequestBuilder request = post(url).session(session);
        // A null token omits the parameter entirely, while an empty string sends a blank one; the
        // two cases are tested separately.
        return token == null ? request : request.param("_form_token", token);
    }

    private void passes(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        mvc.perform(request).andExpect(status().isOk());
    }

    private void refused(MockMvc mvc, MockHttpServletRequestBuilder request, String token) {
        // MockMvc rethrows the interceptor's exception wrapped, so the cause is checked to be
        // exactly RuntimeException, not a subclass.
        Exception e = assertThrows(Exception.class, () -> mvc.perform(request));
        assertEquals(RuntimeException.class, e.getCause().getClass());
        assertTrue(e.getCause().getMessage().contains("[" + token + "]"));
    }

    @Test
    void sameTokenIsRefusedWithinTimeoutAndAnotherPasses() throws Exception {
        MockMvc mvc = mvc(60000, ".do");
        passes(mvc, form("/save.do", "abc"));
        refused(mvc, form("/save.do", "abc"), "abc");
        passes(mvc, form("/save.do", "xyz"));
    }

    @Test
    void runningTokenIsRefusedAndFailedTokenPassesAfterTimeout() throws Exception {
        MockMvc mvc = mvc(500, ".do");
        DuplicateSubmitTokenCheckInterceptor running = new DuplicateSubmitTokenCheckInterceptor();
        running.setBlackExtensions(Collections.singletonList(".do"));
        // This interceptor only runs preHandle and never completes, so "run" stays recorded in the
        // shared session and blocks the other interceptor.
        running.preHandle(form("/save.do", "run").buildRequest(new MockServletContext()), null, null);
        refused(mvc, form("/save.do", "run"), "run");

        // The cause is the handler's IllegalStateException, so the token passed the check before
        // the handler failed.
        Exception e = assertThrows(Exception.class, () -> mvc.perform(form("/fail.do", "abc")));
        assertEquals(IllegalStateException.class, e.getCause().getClass());
        // A failed request does not release its token before the 500 timeout.
        refused(mvc, form("/save.do", "abc"), "abc");
        Thread.sleep(700);
        passes(mvc, form("/save.do", "abc"));
    }

    @Test
    void finishedTokenPassesAfterTimeoutAndLeavesSession() throws Exception {
        MockMvc mvc = mvc(50, ".do");
        passes(mvc, form("/save.do", "abc"));
        // 300 exceeds the 50 timeout, so "abc" has expired by the next request.
        Thread.sleep(300);
        passes(mvc, form("/save.do", "xyz"));
        Map<?, ?> tokens = (Map<?, ?>) session.getAttribute("_duplicate_in_session_token");
        // Checking "xyz" dropped the expired "abc" from the session map.
        assertEquals(Collections.singleton("xyz"), tokens.keySet());
        passes(mvc, form("/save.do", "abc"));
    }

    @Test
    void uncheckedRequestsPassTwice() throws Exception {
        MockMvc checked = mvc(60000, ".do");
        MockMvc unlisted = mvc(60000);
        // Looping twice proves none of these requests records a token: .htm is unlisted, blank
        // tokens are skipped, and the empty list checks nothing.
        for (int i = 0; i < 2; i++) {
            passes(checked, form("/save.htm", "abc"));
            passes(checked, form("/save.do", null));
            passes(checked, form("/save.do", ""));
            passes(unlisted, form("/save.do", "abc"));
        }
    }

    @Test
    void tokenIsReadFromParameterElseAttribute() throws Exception {
        MockMvc mvc = mvc(60000, ".do");
        // With no parameter, the token is taken from the request attribute.
        passes(mvc, form("/save.do", null).requestAttr("_form_token", "abc"));
        refused(mvc, form("/save.do", "abc"), "abc");
        // The parameter "xyz" wins over attribute "abc"; otherwise "abc" would be refused here.
        passes(mvc, form("/save.do", "xyz").requestAttr("_form_token", "abc"));
    }
}
