/*
 * A servlet filter that resolves a User for each HTTP request and passes the request on only when
 * one is found. doFilter first checks the remote address against an optional address filter.
 * getUserFor then tries several sources in a fixed order: a user already stored as a request
 * attribute, one stored in the session, credentials in request parameters, credentials in headers,
 * and finally realm authentication. Every candidate must pass one per-request check that combines
 * the configurable user filter with an optional access-right test. applyUser writes the result
 * back to the attributes, and sendNotAllowed chooses how to reject.
 */
package com.lanrerel.servlet;

import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.User;
import com.lanrerel.db.UserFilter;
import com.lanrerel.db.UserLoginStore;
import com.lanrerel.util.Handler;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;
import com.lanrerel.util.logging.LoggerProvider;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UserAuthenticationFilter implements Filter, LoggerProvider {
	/**
	 * Store used for every credential lookup; the constructor rejects null with a
	 * NullPointerException, so it is always set.
	 */
	protected final UserLoginStore uls;
	
	/**
	 * When non-null, this enables realm authentication as the last lookup step and makes
	 * sendNotAllowed answer with an authorization failure for this realm.
	 */
	protected String realm;

	/**
	 * Attribute names under which the user is both read and written; a null name skips that source
	 * in getUserFor and in applyUser. The session name stays null until set.
	 */
	protected String userRequestAttribute, userSessionAttribute;
	/**
	 * Names passed to ServletUtils for both the parameter and header lookups; a null userKey
	 * disables both.
	 */
	protected String userKey = "user", passwordKey = "password";
	/**
	 * The constructor overwrites this initial UserFilter with its own argument, which may be null;
	 * a null filter skips the user-level check.
	 */
	private com.lanrerel.util.Filter<? super User> userFilter = new UserFilter(true);
	/**
	 * Null accepts any remote address.
	 */
	protected com.lanrerel.util.Filter<String> ipFilter = null;
	
	protected final Logger logger = new Logger();
	/**
	 * Consulted only when realm is null; with neither set, a plain 403 is sent.
	 */
	protected Handler<ServletResponse, ? extends IOException> notAllowedHandler;
	
	protected boolean useHeader = true, useParams = true, useHahsedPassword = false;
	/**
	 * When set, the pattern it extracts from the request must pass user.hasAccess for the user to
	 * be accepted.
	 */
	protected PatternExtractor<? super ServletRequest, Object> accessRightExtractor;

	public UserAuthenticationFilter(UserLoginStore uls, com.lanrerel.util.Filter<? super User> userFilter) {
		if (uls == null)
			throw new NullPointerException();
		this.uls = uls;
		this.userFilter = userFilter;
		// getClass().toString() gives "class " plus the fully qualified name, so each subclass
		// gets its own default request attribute.
		userRequestAttribute = getClass().toString();
	}
	
	public com.lanrerel.util.Filter<? super User> getUserFilter() { return userFilter; }
	public synchronized void setUserFilter(com.lanrerel.util.Filter<? super User> userFilter) {
		this.userFilter = userFilter;
	}

	public Logger getLogger() { return logger; }
	
	public boolean isUseHeader() { return useHeader; }
	public synchronized void setUseHeader(boolean useHeader) {
		this.useHeader = useHeader;
	}

	public boolean isUseParams() { return useParams; }
	public synchronized void setUseParams(boolean useParams) {
		this.useParams = useParams;
	}
	
	public boolean isUseHahsedPassword() { return useHahsedPassword; }
	public synchronized void setUseHahsedPassword(boolean useHahsedPassword) {
		this.useHahsedPassword = useHahsedPassword;
	}
	
	public synchronized void setRealm(String realm) {
		this.realm = realm;
	}
	
	public synchronized UserAuthenticationFilter setParameterKeys(String userKey, String passwordKey) {
		this.userKey = userKey;
		this.passwordKey = passwordKey;
		return this;
	}
	public synchronized void setUserRequestAttribute(String userAttributeKey) {
		this.userRequestAttribute = userAttributeKey;
	}
	public synchronized void setUserSessionAttribute(String userSessionAttribute) {
		this.userSessionAttribute = userSessionAttribute;
	}
	public synchronized void setNotAllowedHandler(Handler<ServletResponse, ? extends IOException> notAllowedHandler) {
		this.notAllowedHandler = notAllowedHandler;
	}	
	public synchronized void setIpFilter(com.lanrerel.util.Filter<String> ipFilter) {
		this.ipFilter = ipFilter;
	}
	
	@Override
	public void init(FilterConfig fConfig) throws ServletException {}

	@Override
	public void destroy() {}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// A non-HTTP request or response returns without calling the chain, so the request is
		// neither answered nor passed on.
		if (!(request instanceof HttpServletRequest))
			return;
		
		if (!(response instanceof HttpServletResponse))
			return;
		
		// The address check runs before any user lookup, so a rejected address never reaches the
		// store.
		if (ipFilter != null &&
				!ipFilter.accept(request.getRemoteAddr())) {
			logger.log(this, Level.FAILURE, "remote address forbidden: " + request.getRemoteAddr());
			((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN, "bad remote address");
			return;
		}
		
		User user = getUserFor(request);
		// This runs even for a null user, so any user stored earlier under these attributes is
		// cleared before the rejection is sent.
		applyUser(request, user);
		if (user == null)
    		sendNotAllowed(request, response);
    	else chain.doFilter(request, response);
	}

	public User getUserFor(ServletRequest request) throws DatabaseException {
		// Built on every call because the access check needs this request; getUserFilter() is read
		// on each accept, so a setter change takes effect at once.
		com.lanrerel.util.Filter<User> filter = new com.lanrerel.util.Filter<User>() {
					@Override
					public boolean accept(User user) {
						com.lanrerel.util.Filter<? super User> uf = getUserFilter();
						if ((uf != null && !uf.accept(user)) ||  
								(accessRightExtractor != null &&
									!user.hasAccess(accessRightExtractor.extractPattern(request)))) {
							logger.log(UserAuthenticationFilter.this, Level.FAILURE, "user authentication failed for: " + user);
							return false;
						}
						logger.log(UserAuthenticationFilter.this, Level.FINER, "user authenticated: " + user);
						return true;
					}
				};

		// A stored user that fails the filter is not kept: later steps overwrite it, and if all
		// fail the method ends with null.
		User user = null;
		if (userRequestAttribute != null)  {
			Object usr = request.getAttribute(userRequestAttribute);
			if (usr != null &&
					usr instanceof User) {
				user = (User)usr;
				if (filter.accept(user))
					return user;
			}
		}
		
		if (userSessionAttribute != null) {
        	// getSession() creates a session if none exists yet.
        	HttpSession session = ((HttpServletRequest)request).getSession();
    		Object usr = session.getAttribute(userSessionAttribute);
			if (usr != null &&
					usr instanceof User) {
				user = (User)usr;
				if (filter.accept(user))
					return user;
			}
        }
				
		if (userKey != null) {
			// Parameters are tried before headers; the first user that passes the filter wins.
			if (useParams) {
				user = ServletUtils.getUserFromParams(uls, request, userKey, passwordKey, useHahsedPassword, filter);
				if (user != null)
					return user;
			}
			
			if (useHeader) {
				user = ServletUtils.getUserFromHeader(uls, request, userKey, passwordKey, useHahsedPassword, filter);
				if (user != null)
					return user;
			}
		}
		
		if (realm != null) {
			user = ServletUtils.authenticate(request, uls, filter);
			if (user != null)
				return user;
		}
		
		return null;
	}
	
	/**
	 * Stores the user, null included, under each configured attribute name.
	 */
	public void applyUser(ServletRequest request, User user) {
		if (userRequestAttribute != null)
			request.setAttribute(userRequestAttribute, user);
		
		if (userSessionAttribute != null) {
        	HttpSession session = ((HttpServletRequest)request).getSession();
    		session.setAttribute(userSessionAttribute, user);
        }
	}
	
	protected void sendNotAllowed(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		// Precedence: realm challenge, then the custom handler, then a 403 with a fixed message.
		if (realm != null)
			ServletUtils.sendAuthorizationFailure(realm, response);
		else if (notAllowedHandler != null)
			notAllowedHandler.handle(request, response);
		else
			((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN, "user not allowed");
	}
}
