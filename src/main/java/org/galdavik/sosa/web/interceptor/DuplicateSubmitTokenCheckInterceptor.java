/*
 * Spring MVC interceptor that rejects a form token reused within one HTTP session while its
 * earlier request is running or not yet expired. preHandle reads the token and, for URIs ending in
 * a configured suffix, stores it in a per-session map. A token already in the map passes only if
 * its earlier request finished and its expiry has passed; otherwise a RuntimeException is thrown.
 * afterCompletion marks the token finished, expiring after timeout milliseconds. Both phases use
 * getAndSetTokenUnit, which locks per session and prunes finished, expired entries first.
 */
package org.galdavik.sosa.web.interceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class DuplicateSubmitTokenCheckInterceptor extends HandlerInterceptorAdapter {
    private Logger logger = LogManager.getLogger(DuplicateSubmitTokenCheckInterceptor.class);

    /**
     * Name looked up first as a request parameter, then as a request attribute.
     */
    private static final String FORM_TOKEN_FIELD_NAME = "_form_token";

    /**
     * Session attribute holding the map from token string to its TokenUnit.
     */
    private static final String DUPLICATE_TOKEN_OF_FROMS = "_duplicate_in_session_token";

    /**
     * 需要校验的URL后缀
     */
    private List<String> blackExtensions = new ArrayList<>();
    /**
     * 有效时间限制，单位毫秒
     */
    private int timeout;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String token = getFormToken(request);

        if (!isSkipped(request.getRequestURI()) && !StringUtils.isEmpty(token)) {
            if (logger.isDebugEnabled()) {
                logger.debug("当前URL需要DuplicateSubmitTokenCheckInterceptor校验，继续校验。URL=" + request.getRequestURL());
            }

            // 对同一会话内的Token进行比对，不存在则存入会话
            TokenUnit initUnit = new TokenUnit(token, 0, false);
            // The call returns the stored unit, or stores and returns initUnit when the token is
            // new, so the identity check below tells the two cases apart.
            TokenUnit tokenUnit = getAndSetTokenUnit(request, initUnit);

            // 不是刚塞进会话中的initUnit，说明该Token已存在于会话中
            if (tokenUnit != initUnit) {
                // An unfinished unit always lands in the throw branch. Example with timeout 3000:
                // a request finishing at t=1000 gets expire 4000, so a resubmit at 2000 throws; at
                // 5000 the entry is pruned before lookup and a fresh unit is stored.
                if (tokenUnit.finishFlag && System.currentTimeMillis() > tokenUnit.expire) {
                    // 该ToKen已处理完且已过期，放行
                    return true;
                } else {
                    // Spring skips afterCompletion for an interceptor whose preHandle threw, so
                    // the rejected request leaves the stored unit unchanged.
                    throw new RuntimeException("表单重复提交，令牌[" + token + "]");
                }
            } else {
                return true;
            }
        } else {
            // 不需要DuplicateSubmitTokenCheckInterceptor的校验
            if (logger.isDebugEnabled()) {
                logger.debug("当前URL不需要DuplicateSubmitTokenCheckInterceptor校验，跳出。URL=" + request.getRequestURL());
            }
            return true;
        }
    }


    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        String token = getFormToken(request);

        // Same condition as preHandle, so only tokens that were registered get marked.
        if (isSkipped(request.getRequestURI()) || StringUtils.isEmpty(token)) {
            // 不需要DuplicateSubmitTokenCheckInterceptor的校验
            return;
        }

        // 执行完（含抛出异常），标记为已完成并设置过期时间
        TokenUnit unit = getAndSetTokenUnit(request, null);
        // 在此可能会为null
        if (unit != null) {
            // Reached whether the handler returned or threw, so a failed token also expires.
            unit.expire = System.currentTimeMillis() + timeout;
            unit.finishFlag = true;
        }
    }

    /**
     * 获取并设置新的TokenUnit
     */
    private TokenUnit getAndSetTokenUnit(HttpServletRequest request, TokenUnit tokenUnit) {
        TokenUnit unit = null;
        String token = getFormToken(request);

        // 获取集合等信息
        HttpSession session = request.getSession();
        // Interning makes every request of one session lock the same String, serializing access to
        // the plain HashMap below; all reads and writes of it stay inside this block.
        synchronized (session.getId().intern()) {

            Map<String, TokenUnit> tokensInSession = (Map<String, TokenUnit>) session.getAttribute(DUPLICATE_TOKEN_OF_FROMS);
            if (tokensInSession == null) {
                // 初次获取
                tokensInSession = new HashMap<>();
                session.setAttribute(DUPLICATE_TOKEN_OF_FROMS, tokensInSession);
            }
            // 清除过期的Token
            else {
                clearExpireToken(tokensInSession);
            }

            unit = tokensInSession.get(token);
            // With a null argument, an absent token yields null.
            if (unit == null && tokenUnit != null) {
                // 不存在且提供了新实例，则存入会话
                tokensInSession.put(token, tokenUnit);
                unit = tokenUnit;
            }
        }
        return unit;
    }

    /**
     * 清除已经过期的Token
     */
    private void clearExpireToken(Map<String, TokenUnit> formsInSession) {
        Iterator<Map.Entry<String, TokenUnit>> entryIterator = formsInSession.entrySet().iterator();
        while (entryIterator.hasNext()) {
            TokenUnit tokenUnit = entryIterator.next().getValue();
            // Entries still in progress are never pruned, however old.
            if (tokenUnit.finishFlag && tokenUnit.expire < System.currentTimeMillis()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("清除缓存Token[" + tokenUnit.token + "]");
                }
                entryIterator.remove();
            }
        }
    }

    /**
     * Returns false, meaning the URI is checked, when it ends with any configured suffix, e.g.
     * ".do" matches "/order/save.do"; an empty list skips every URI.
     */
    private boolean isSkipped(String currentUri) {
        for (String moduleUrl : blackExtensions) {
            if (currentUri.endsWith(moduleUrl)) {
                return false;
            }
        }
        return true;
    }

    private String getFormToken(HttpServletRequest request) {
        // A parameter value wins over a request attribute of the same name.
        String formToken = request.getParameter(FORM_TOKEN_FIELD_NAME);
        if (formToken == null) {
            formToken = (String) request.getAttribute(FORM_TOKEN_FIELD_NAME);
        }
        return formToken;
    }

    public List<String> getBlackExtensions() {
        return blackExtensions;
    }

    public void setBlackExtensions(List<String> blackExtensions) {
        this.blackExtensions = blackExtensions;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Milliseconds added to the completion time; 0 lets a finished token pass once the clock moves
     * on.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 用于标记请求实例
     */
    private class TokenUnit {
        private String token;
        /**
         * Stays 0 until afterCompletion sets it.
         */
        private long expire;
        private boolean finishFlag;

        public TokenUnit(String token, long expire, boolean finishFlag) {
            this.token = token;
            this.expire = expire;
            this.finishFlag = finishFlag;
        }
    }
}
