// Stands in for the app's web server: the methods of UserService.svc (accounts).
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.ThirdLogin;
import com.zensavia.readingclub.server.State.User;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** UserService.svc: accounts, their sign-in and their pictures. */
final class UserService {
	private UserService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("UserService.svc/registerUser2", UserService::register);
		methods.put("UserService.svc/Login", UserService::login);
		methods.put("UserService.svc/ThirdLogin", UserService::thirdLogin);
		methods.put("UserService.svc/setPicture", UserService::setPicture);
	}

	/**
	 * Sign-up with Account (e-mail or phone), UserName and Password (MD5). J is the user info as
	 * {@link #thirdLogin} gives it; "a" is 0 when the account is taken; M is 10062 when the name is.
	 */
	static Reply register(State state, Request request) {
		String account = request.text("Account");
		String name = request.text("UserName");
		if (state.findByName(name) != null) {
			return Reply.status("10062");
		}
		Map<String, Object> info = new LinkedHashMap<>();
		if (account.isEmpty() || state.findByAccount(account) != null) {
			info.put("a", 0);
			return Reply.json(info);
		}
		User user = state.addUser(name);
		user.account = account;
		user.password = request.text("Password");
		return Reply.json(userInfo(state, user, true));
	}

	/** Sign-in with Account and Password (MD5): M 10061 for no such account, 10021 for a wrong password. */
	static Reply login(State state, Request request) {
		User user = state.findByAccount(request.text("Account"));
		if (user == null) {
			return Reply.status("10061");
		}
		if (!user.password.equalsIgnoreCase(request.text("Password"))) {
			return Reply.status("10021");
		}
		return Reply.json(userInfo(state, user, false));
	}

	/** The user info a sign-in answers: "a" the id, "y" "Y" for an account made just now, "noChild" 1 while it has no child, "userName". */
	private static Map<String, Object> userInfo(State state, User user, boolean created) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("a", user.id);
		info.put("y", created ? "Y" : "N");
		info.put("noChild", state.childrenOf(user.id).isEmpty() ? 1 : 0);
		info.put("userName", user.name);
		return info;
	}

	/**
	 * Sign-in with a QQ (1), Sina (2) or WeChat (3) account: finds the account that login made
	 * before (by UniqueId when given, else by ThirdType and ThirdId) or makes it with UserName.
	 * J is the user info: "a" the user id (0 when the login names no account), "y" "Y" for an account
	 * made just now, "noChild" 1 while it has no child, "userName".
	 */
	static Reply thirdLogin(State state, Request request) {
		int type = request.integer("ThirdType");
		String thirdId = request.text("ThirdId");
		String uniqueId = request.text("UniqueId");
		Map<String, Object> info = new LinkedHashMap<>();
		if (type == 0 || thirdId.isEmpty()) {
			info.put("a", 0);
			return Reply.json(info);
		}
		User user = state.findByThirdLogin(type, thirdId, uniqueId);
		boolean created = user == null;
		if (created) {
			user = state.addUser(request.text("UserName"));
		}
		user.thirdLogins.putIfAbsent(type, new ThirdLogin(thirdId, uniqueId));
		return Reply.json(userInfo(state, user, created));
	}

	/** Keeps the uploaded picture (fileData, Base64) under fileName as the user's picture. J is 1, or 0 for no such user. */
	static Reply setPicture(State state, Request request) {
		User user = state.users.get(request.integer("userId"));
		String fileName = request.text("fileName");
		if (user == null || fileName.isEmpty()) {
			return Reply.value(0);
		}
		state.files.put(fileName, Base64.getMimeDecoder().decode(request.text("fileData")));
		user.picture = fileName;
		return Reply.value(1);
	}
}
