/*
 * 后台替身（stubs/backend）的一部分，不是应用的一部分：提交测试题答案（submit_test_result_api）。
 * 记下每个用户对每道题最近一次答案是否正确，回答这道题在所有答过的用户中的正确率（百分比）。
 */
package com.vellaza.backend;

import static com.vellaza.backend.BackendServer.error;
import static com.vellaza.backend.BackendServer.ok;
import static com.vellaza.backend.BackendServer.str;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class TestAnswers {

	// 小节ID/测试题ID -> (手机号 -> 是否答对)
	private final Map<String, Map<String, Boolean>> answers = new HashMap<String, Map<String, Boolean>>();

	/**
	 * @param phone 提交的用户
	 * @param body UserTestAnswer：articleID, testID, questionID, answer, isCorrect ...
	 * @return 200和info {articleID, questionID, rate}；缺少小节或题目ID时3104
	 */
	JsonObject submit(String phone, JsonObject body) {
		String articleID = str(body, "articleID");
		String questionID = str(body, "questionID");
		if (articleID == null || questionID == null) {
			return error("3104", "测试题不存在");
		}
		String key = articleID + "/" + questionID;
		if (!answers.containsKey(key)) {
			answers.put(key, new HashMap<String, Boolean>());
		}
		String isCorrect = str(body, "isCorrect");
		answers.get(key).put(phone, "1".equals(isCorrect) || "true".equalsIgnoreCase(isCorrect));
		int correct = 0;
		for (boolean c : answers.get(key).values()) {
			correct += c ? 1 : 0;
		}
		JsonObject info = new JsonObject();
		info.addProperty("articleID", articleID);
		info.addProperty("questionID", questionID);
		info.addProperty("rate", correct * 100 / answers.get(key).size() + "%");
		return ok("info", info);
	}
}
