// Stands in for the app's web server: the methods of UserService.svc (accounts).
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.ThirdLogin;
import com.zensavia.readingclub.server.State.User;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BiConsumer;

/** UserService.svc: accounts, their sign-in and their pictures. */
final class UserService {
	private UserService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("UserService.svc/registerUser2", UserService::register);
		methods.put("UserService.svc/Login", UserService::login);
		methods.put("UserService.svc/ThirdLogin", UserService::thirdLogin);
		methods.put("UserService.svc/setPicture", UserService::setPicture);
		methods.put("UserService.svc/setSpacePicture", UserService::setSpacePicture);
		methods.put("UserService.svc/ChangeUserName", UserService::changeUserName);
		methods.put("UserService.svc/ChangePassword", UserService::changePassword);
		methods.put("UserService.svc/BindEmail", UserService::bindEmail);
		methods.put("UserService.svc/GeneVerifyCode", UserService::geneVerifyCode);
		methods.put("UserService.svc/setPhoneNumber", UserService::setPhoneNumber);
		methods.put("UserService.svc/setPhoneNumberAndPassword", UserService::setPhoneNumber);
		methods.put("UserService.svc/BindThirdAccount", UserService::bindThirdAccount);
		methods.put("UserService.svc/UnbindThirdAccount", UserService::unbindThirdAccount);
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
		if (account.contains("@")) {
			user.email = account;
		} else {
			user.phoneNumber = account;
		}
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
		return keepPicture(state, request, (user, fileName) -> user.picture = fileName);
	}

	/** Keeps the uploaded picture as the cover of the user's space, as {@link #setPicture} does. */
	static Reply setSpacePicture(State state, Request request) {
		return keepPicture(state, request, (user, fileName) -> user.spacePicture = fileName);
	}

	/** Keeps fileData (Base64) under fileName and hands the name to userId's field: J 1, or 0 for no such user or no name. */
	private static Reply keepPicture(State state, Request request, BiConsumer<User, String> field) {
		User user = state.users.get(request.integer("userId"));
		String fileName = request.text("fileName");
		if (user == null || fileName.isEmpty()) {
			return Reply.value(0);
		}
		state.files.put(fileName, Base64.getMimeDecoder().decode(request.text("fileData")));
		field.accept(user, fileName);
		return Reply.value(1);
	}

	/** The user the envelope's U names; null if none. */
	private static User sender(State state, Request request) {
		try {
			return state.users.get(Integer.parseInt(request.u));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Renames user U to NewUserName: J 1; M 10062 when another account has that name, 10061 for no such user. */
	static Reply changeUserName(State state, Request request) {
		User user = sender(state, request);
		if (user == null) {
			return Reply.status("10061");
		}
		String name = request.text("NewUserName");
		User other = state.findByName(name);
		if (other != null && other != user) {
			return Reply.status("10062");
		}
		user.name = name;
		return Reply.value(1);
	}

	/** Sets user U's password to b when a is the old one (both MD5): J 1; M 10021 for a wrong old password, 10061 for no such user. */
	static Reply changePassword(State state, Request request) {
		User user = sender(state, request);
		if (user == null) {
			return Reply.status("10061");
		}
		if (!user.password.equalsIgnoreCase(request.text("a"))) {
			return Reply.status("10021");
		}
		user.password = request.text("b");
		return Reply.value(1);
	}

	/**
	 * Binds Email to user U with Password (MD5), so that it signs in with them: J 1; M 10061 for no
	 * such user, 10063 (the stand-in's code) when another account has that address.
	 */
	static Reply bindEmail(State state, Request request) {
		User user = sender(state, request);
		String email = request.text("Email");
		if (user == null) {
			return Reply.status("10061");
		}
		User other = state.findByAccount(email);
		if (email.isEmpty() || other != null && other != user) {
			return Reply.status("10063");
		}
		user.email = email;
		user.password = request.text("Password");
		if (user.account.isEmpty()) {
			user.account = email;
		}
		return Reply.value(1);
	}

	/** Stands in for the text message: keeps a new six-digit code for phoneNumber and prints it. J is 1. */
	static Reply geneVerifyCode(State state, Request request) {
		String phone = request.text("phoneNumber");
		String code = String.format("%06d", new Random().nextInt(1000000));
		state.verifyCodes.put(phone, code);
		System.out.println("Verification code for " + phone + ": " + code);
		return Reply.value(1);
	}

	/**
	 * Binds phoneNumber to userId when verifyCode is the code sent to it and no other account has
	 * it; setPhoneNumberAndPassword also sets password (MD5). J is 1, else 0.
	 */
	static Reply setPhoneNumber(State state, Request request) {
		User user = state.users.get(request.integer("userId"));
		String phone = request.text("phoneNumber");
		User other = state.findByAccount(phone);
		if (user == null || !request.text("verifyCode").equals(state.verifyCodes.get(phone))
				|| other != null && other != user) {
			return Reply.value(0);
		}
		state.verifyCodes.remove(phone);
		user.phoneNumber = phone;
		if (!request.text("password").isEmpty()) {
			user.password = request.text("password");
		}
		if (user.account.isEmpty()) {
			user.account = phone;
		}
		return Reply.value(1);
	}

	/**
	 * Binds a third-party login (thirdType, thirdId, uniqueId) to userId: J 0 when bound, 1 when it
	 * belongs to another account, 2 for no such user or login.
	 */
	static Reply bindThirdAccount(State state, Request request) {
		User user = state.users.get(request.integer("userId"));
		int type = request.integer("thirdType");
		String thirdId = request.text("thirdId");
		if (user == null || type == 0 || thirdId.isEmpty()) {
			return Reply.value(2);
		}
		User owner = state.findByThirdLogin(type, thirdId, request.text("uniqueId"));
		if (owner != null && owner != user) {
			return Reply.value(1);
		}
		user.thirdLogins.put(type, new ThirdLogin(thirdId, request.text("uniqueId")));
		return Reply.value(0);
	}

	/** UnbindThirdAccount/{userId}/{type}: drops that login; J 1, or 0 when it had none. */
	static Reply unbindThirdAccount(State state, Request request) {
		User user = state.users.get(request.argInt(0));
		return Reply.value(user != null && user.thirdLogins.remove(request.argInt(1)) != null ? 1 : 0);
	}
}
