/*
 * Stand-in for the AI model service (kd.ai.nova), written from the project's calls. No model runs
 * here: the answer is computed from the request by three rules only.
 * 1. Tools: key=value pairs are read from the system and the user text (a value ends at white
 *    space, '、', ';', ',' or '，'; a [a,b] value is a list; keys are case-insensitive; the first
 *    value of a key wins, system text before user text). The @Tool method of the tools objects
 *    (private ones too) whose parameter names (@ToolParam name, else the Java name) match most
 *    keys of the USER text is called (ties: fewer parameters, then the smaller tool name; no key
 *    matching: no tool). Its parameters get the values of their keys converted to their types
 *    (String, Long, Integer, BigDecimal, Boolean, Date yyyy-MM-dd, List of these), null when
 *    missing or not convertible. The answer is the tool's result as JSON.
 * 2. No tool called: when the system text holds examples "查询：<question> 输出：<label>", the
 *    answer is the label of the example whose question shares the most distinct letters and
 *    digits with the user text (ties: the first example).
 * 3. Otherwise the answer is the user text.
 * stream() with thinking enabled first sends one chunk with metadata reasoning=true naming the
 * tool and its arguments (or saying that it answers directly), then the tool is called; the
 * answer comes in up to 3 roughly equal chunks with reasoning=false.
 */
package kd.ai.nova.chat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import reactor.core.publisher.Flux;

public class ChatClient {
    private static final Pattern KEY = Pattern.compile("(?<![A-Za-z0-9_])([A-Za-z_][A-Za-z0-9_]*)=");
    private static final Pattern EXAMPLE = Pattern.compile("查询[：:]\\s*(.*?)\\s*输出[：:]\\s*(.+?)(?=\\s|查询[：:]|$)", Pattern.DOTALL);

    private final ModelOptions options;

    private ChatClient(ModelOptions options) {
        this.options = options;
    }

    public static Builder builder(ModelOptions options) {
        return new Builder(options);
    }

    public RequestSpec request() {
        return new RequestSpec(RequestOptions.builder().build());
    }

    public RequestSpec request(RequestOptions requestOptions) {
        return new RequestSpec(requestOptions);
    }

    public static class Builder {
        private final ModelOptions options;

        private Builder(ModelOptions options) {
            this.options = options;
        }

        public ChatClient build() {
            return new ChatClient(options);
        }
    }

    public static class RequestSpec {
        private final RequestOptions requestOptions;
        private String system = "";
        private String user = "";
        private final List<Object> tools = new ArrayList<>();
        private final List<Object> advisors = new ArrayList<>();

        private RequestSpec(RequestOptions requestOptions) {
            this.requestOptions = requestOptions;
        }

        public RequestSpec system(String text) {
            this.system = text == null ? "" : text;
            return this;
        }

        public RequestSpec user(String text) {
            this.user = text == null ? "" : text;
            return this;
        }

        public RequestSpec tools(Object... toolObjects) {
            tools.addAll(Arrays.asList(toolObjects));
            return this;
        }

        public RequestSpec advisors(Object... advisorObjects) {
            advisors.addAll(Arrays.asList(advisorObjects));
            return this;
        }

        public ChatResponse call() {
            return response(plan().answer(), false);
        }

        public Flux<ChatResponse> stream() {
            return Flux.defer(() -> {
                Plan plan = plan();
                Flux<ChatResponse> answer = Flux.defer(() -> Flux.fromIterable(chunks(plan.answer())))
                        .map(text -> response(text, false));
                if (!requestOptions.isEnableThinking()) {
                    return answer;
                }
                String thinking = plan.method == null ? "不调用工具，直接回答"
                        : "调用工具 " + plan.toolName + "，参数 " + JSON.toJSONString(plan.shown);
                return Flux.concat(Flux.just(response(thinking, true)), answer);
            });
        }

        /** Rule 1: picks the tool and its arguments (method null: no tool). */
        private Plan plan() {
            Map<String, Object> values = new LinkedHashMap<>();
            pairs(system, values);
            Map<String, Object> userValues = new LinkedHashMap<>();
            pairs(user, userValues);
            userValues.forEach(values::putIfAbsent);
            Set<String> userKeys = userValues.keySet();

            Plan best = new Plan();
            int bestScore = 0;
            for (Object target : tools) {
                for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Method method : c.getDeclaredMethods()) {
                        Tool tool = method.getAnnotation(Tool.class);
                        if (tool == null) {
                            continue;
                        }
                        String toolName = tool.name().isEmpty() ? method.getName() : tool.name();
                        int score = 0;
                        for (Parameter p : method.getParameters()) {
                            if (userKeys.contains(paramName(p))) {
                                score++;
                            }
                        }
                        boolean better = score > bestScore || score > 0 && score == bestScore
                                && (method.getParameterCount() < best.method.getParameterCount()
                                || method.getParameterCount() == best.method.getParameterCount()
                                && toolName.compareTo(best.toolName) < 0);
                        if (better) {
                            bestScore = score;
                            best.target = target;
                            best.method = method;
                            best.toolName = toolName;
                        }
                    }
                }
            }
            if (best.method != null) {
                Parameter[] params = best.method.getParameters();
                best.args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    Object raw = values.get(paramName(params[i]));
                    if (raw != null) {
                        ToolParam tp = params[i].getAnnotation(ToolParam.class);
                        best.shown.put(tp != null && !tp.name().isEmpty() ? tp.name() : params[i].getName(), raw);
                    }
                    best.args[i] = convert(raw, params[i].getType(), params[i].getParameterizedType());
                }
            }
            best.spec = this;
            return best;
        }

        /** Rules 2 and 3, used when no tool is called. */
        private String answerWithoutTool() {
            Matcher m = EXAMPLE.matcher(system);
            String label = null;
            int bestShared = -1;
            while (m.find()) {
                int shared = (int) m.group(1).codePoints().filter(Character::isLetterOrDigit).distinct()
                        .filter(cp -> user.indexOf(new String(Character.toChars(cp))) >= 0).count();
                if (shared > bestShared) {
                    bestShared = shared;
                    label = m.group(2);
                }
            }
            return label != null ? label : user;
        }
    }

    private static class Plan {
        RequestSpec spec;
        Object target;
        Method method;
        String toolName;
        Object[] args;
        final Map<String, Object> shown = new LinkedHashMap<>();

        String answer() {
            if (method == null) {
                return spec.answerWithoutTool();
            }
            try {
                method.setAccessible(true);
                return JSON.toJSONString(method.invoke(target, args));
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String paramName(Parameter p) {
        ToolParam tp = p.getAnnotation(ToolParam.class);
        String name = tp != null && !tp.name().isEmpty() ? tp.name() : p.getName();
        return name.toLowerCase(Locale.ROOT);
    }

    /** Reads the key=value pairs of a text into values (lower-case keys, first value wins). */
    private static void pairs(String text, Map<String, Object> values) {
        Matcher m = KEY.matcher(text);
        int pos = 0;
        while (pos < text.length() && m.find(pos)) {
            int start = m.end();
            int end = start;
            Object value;
            if (start < text.length() && text.charAt(start) == '[') {
                int close = text.indexOf(']', start);
                end = close < 0 ? text.length() : close + 1;
                List<String> list = new ArrayList<>();
                for (String item : text.substring(start + 1, close < 0 ? text.length() : close).split("[,，、;]")) {
                    item = item.trim().replaceAll("^[\"'“”]+|[\"'“”]+$", "");
                    if (!item.isEmpty()) {
                        list.add(item);
                    }
                }
                value = list;
            } else {
                while (end < text.length() && !isEnd(text.charAt(end))) {
                    end++;
                }
                value = text.substring(start, end);
            }
            if (!"".equals(value)) {
                values.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), value);
            }
            pos = end;
        }
    }

    private static boolean isEnd(char c) {
        return Character.isWhitespace(c) || c == '、' || c == ';' || c == ',' || c == '，';
    }

    private static Object convert(Object raw, Class<?> type, Type generic) {
        if (Collection.class.isAssignableFrom(type)) {
            if (raw == null) {
                return null;
            }
            Class<?> element = String.class;
            if (generic instanceof ParameterizedType
                    && ((ParameterizedType) generic).getActualTypeArguments()[0] instanceof Class) {
                element = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
            }
            List<Object> list = new ArrayList<>();
            for (Object item : raw instanceof List ? (List<?>) raw : Collections.singletonList(raw)) {
                list.add(convert(item, element, element));
            }
            return list;
        }
        Object value = null;
        if (raw != null) {
            String s = raw instanceof List ? String.join(",", (List<String>) raw) : raw.toString();
            try {
                if (type == String.class || type == Object.class) {
                    value = s;
                } else if (type == Long.class || type == long.class) {
                    value = Long.valueOf(s);
                } else if (type == Integer.class || type == int.class) {
                    value = Integer.valueOf(s);
                } else if (type == BigDecimal.class) {
                    value = new BigDecimal(s);
                } else if (type == Boolean.class || type == boolean.class) {
                    value = Boolean.valueOf(s);
                } else if (type == Date.class) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    format.setLenient(false);
                    value = format.parse(s);
                }
            } catch (Exception e) {
                value = null;
            }
        }
        if (value == null && type.isPrimitive()) {
            return type == boolean.class ? Boolean.FALSE : type == long.class ? (Object) 0L : (Object) 0;
        }
        return value;
    }

    /** The answer in up to 3 roughly equal pieces (one empty piece for an empty answer). */
    private static List<String> chunks(String text) {
        int[] cps = text.codePoints().toArray();
        int n = Math.min(3, cps.length);
        if (n == 0) {
            return Collections.singletonList("");
        }
        List<String> pieces = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int from = i * cps.length / n;
            int to = (i + 1) * cps.length / n;
            pieces.add(new String(cps, from, to - from));
        }
        return pieces;
    }

    private static ChatResponse response(String text, boolean reasoning) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("reasoning", reasoning);
        return new ChatResponse(new AiMessage(text), metadata);
    }
}
