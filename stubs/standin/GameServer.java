/*
 * Stand-in for the Sueca game's server, which cannot be had here. It is not the real server: it
 * answers the app's HTTP calls (/register, /login) and socket.io 0.9 events from what it is sent,
 * keeps accounts and tables in memory, deals, takes turns and echoes chat, but keeps no score and
 * checks no suit rules. Run it with: GameServer <http port> <socket.io port> (on 127.0.0.1).
 */
package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOPipelineFactory;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class GameServer {
	static class Account {
		String id, nickname, email, password, token;
	}

	static class Table {
		int id;
		String name;
		Account[] seats = new Account[4];
		boolean[] ready = new boolean[4];
		int[][] hands = new int[4][10];
		int[] played = new int[4];
		int trump = -1, next = 0;
		String state = "0";
		List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();

		Table(int id, String name) {
			this.id = id;
			this.name = name;
			reset();
		}

		void reset() {
			state = "0";
			trump = -1;
			Arrays.fill(ready, false);
			Arrays.fill(played, -1);
			for (int[] hand : hands)
				Arrays.fill(hand, -1);
		}

		int placeOf(Account a) {
			for (int i = 0; i < 4; i++)
				if (seats[i] == a)
					return i;
			return -1;
		}

		/** The next seated place after place p, or p itself when it is alone. */
		int nextSeated(int p) {
			for (int i = 1; i <= 4; i++)
				if (seats[(p + i) % 4] != null)
					return (p + i) % 4;
			return p;
		}
	}

	final ObjectMapper json = new ObjectMapper();
	final List<Account> accounts = new ArrayList<Account>();
	final Map<UUID, Account> sessions = new HashMap<UUID, Account>();
	final List<Table> tables = new ArrayList<Table>();
	HttpServer http;
	SocketIOServer socket;

	public GameServer() {
		tables.add(new Table(1, "Sueca 1"));
		tables.add(new Table(2, "Torneio de Sueca"));
		tables.add(new Table(3, "Sueca 3"));
		tables.add(new Table(4, "Sueca 4"));
	}

	public static void main(String[] args) throws IOException {
		new GameServer().start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("HTTP on 127.0.0.1:" + args[0] + ", socket.io on 127.0.0.1:" + args[1]);
	}

	public void start(int httpPort, int socketPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/register", ex -> answer(ex, register(form(ex))));
		http.createContext("/login", ex -> answer(ex, login(form(ex))));
		http.start();

		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(socketPort);
		socket = new SocketIOServer(config);
		socket.setPipelineFactory(new SocketIOPipelineFactory() {
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = super.getPipeline();
				// netty-socketio answers the handshake with keep-alive, then closes the connection; and
				// AndroidAsync drops a websocket frame that it reads together with the 101 response, so
				// the first frame after it waits a little.
				pipeline.addAfter(HTTP_ENCODER, "clientQuirks", new SimpleChannelDownstreamHandler() {
					public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
						if (e.getMessage() instanceof HttpResponse) {
							HttpResponse response = (HttpResponse) e.getMessage();
							if ("keep-alive".equalsIgnoreCase(response.getHeader(HttpHeaders.Names.CONNECTION)))
								HttpHeaders.setKeepAlive(response, false);
							if (response.getStatus().getCode() == 101)
								ctx.setAttachment(Boolean.TRUE);
						} else if (ctx.getAttachment() != null) {
							ctx.setAttachment(null);
							Thread.sleep(100);
						}
						super.writeRequested(ctx, e);
					}
				});
				return pipeline;
			}
		});
		on("vlogin", this::vlogin);
		on("triggerSocketEvent", this::trigger);
		on("game-enter", this::enter);
		on("ready", (c, data) -> ready(c));
		on("game-message", this::message);
		on("game-leave", (c, data) -> leave(c));
		socket.addDisconnectListener(new DisconnectListener() {
			public void onDisconnect(SocketIOClient client) {
				synchronized (GameServer.this) {
					leave(client);
					sessions.remove(client.getSessionId());
				}
			}
		});
		socket.start();
	}

	public void stop() {
		socket.stop();
		http.stop(0);
	}

	interface Handler {
		void handle(SocketIOClient client, Map<String, Object> data);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void on(String event, final Handler handler) {
		socket.addEventListener(event, Map.class, new DataListener<Map>() {
			public void onData(SocketIOClient client, Map data, AckRequest ack) {
				synchronized (GameServer.this) {
					handler.handle(client, data);
				}
			}
		});
	}

	// HTTP

	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return fields;
	}

	void answer(HttpExchange ex, Map<String, Object> reply) throws IOException {
		byte[] body = json.writeValueAsBytes(reply);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, Object> error(String why) {
		return object("r", "error", "errors", why);
	}

	synchronized Map<String, Object> register(Map<String, String> f) {
		for (String field : new String[] { "nickname", "email", "password", "password_confirm" })
			if (f.getOrDefault(field, "").isEmpty())
				return error("o campo " + field + " está vazio.");
		if (!f.get("password").equals(f.get("password_confirm")))
			return error("as palavras-passe não coincidem.");
		if (!f.containsKey("tos_agree"))
			return error("tens de aceitar os termos de utilização.");
		if (find(f.get("nickname")) != null || find(f.get("email")) != null)
			return error("esse nome ou email já está registado.");
		Account a = new Account();
		a.id = Integer.toString(accounts.size() + 1);
		a.nickname = f.get("nickname");
		a.email = f.get("email");
		a.password = f.get("password");
		accounts.add(a);
		return object("r", "ok");
	}

	synchronized Map<String, Object> login(Map<String, String> f) {
		Account a = find(f.getOrDefault("player_email", ""));
		if (a == null || !a.password.equals(f.get("player_password")))
			return error("email ou palavra-passe errados.");
		a.token = UUID.randomUUID().toString();
		return object("r", "ok", "nickname", a.nickname, "connectionToken", a.token, "playerId", a.id);
	}

	Account find(String emailOrNickname) {
		for (Account a : accounts)
			if (a.email.equals(emailOrNickname) || a.nickname.equals(emailOrNickname))
				return a;
		return null;
	}

	// socket.io

	static Map<String, Object> object(Object... keysAndValues) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	void send(SocketIOClient client, Map<String, Object> message) {
		try {
			client.sendMessage(json.writeValueAsString(message));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	void sendError(SocketIOClient client, String why) {
		send(client, object("s", "error", "r", why));
	}

	void vlogin(SocketIOClient client, Map<String, Object> data) {
		for (Account a : accounts)
			if (a.id.equals(String.valueOf(data.get("my_player_id"))) && a.token != null
					&& a.token.equals(data.get("conn_token"))) {
				sessions.put(client.getSessionId(), a);
				return;
			}
		send(client, object("s", "lost-connection"));
	}

	@SuppressWarnings("unchecked")
	void trigger(SocketIOClient client, Map<String, Object> data) {
		if ("GameListFilterChange".equals(data.get("operation"))) {
			Map<String, Object> filters = (Map<String, Object>) data.get("gameListFilters");
			int max = Integer.parseInt(String.valueOf(filters.get("gameMaxNumber")));
			for (Table t : tables.subList(0, Math.min(max, tables.size())))
				send(client, index(t));
		} else if ("GamePlay".equals(data.get("operation"))) {
			Map<String, Object> details = (Map<String, Object>) data.get("details");
			play(client, number(details.get("card_pos")), number(details.get("card")));
		}
	}

	static int number(Object value) {
		return Integer.parseInt(String.valueOf(value));
	}

	Map<String, Object> index(Table t) {
		Map<String, Object> m = object("s", "update-game-index", "id", t.id, "game_type_description", t.name);
		for (int i = 0; i < 4; i++)
			m.put("p" + (i + 1), t.seats[i] == null ? 0 : number(t.seats[i].id));
		return m;
	}

	Map<String, Object> state(Table t, Account receiver) {
		int me = t.placeOf(receiver);
		int[] cards = new int[10];
		Arrays.fill(cards, -1);
		if (me >= 0)
			cards = t.hands[me];
		Map<String, Object> m = object("s", "update-game-state", "game_id", Integer.toString(t.id),
				"game_state", t.state, "game_trunfo", Integer.toString(t.trump),
				"game_next_player", Integer.toString(t.next + 1), "ready", t.ready, "messages", t.messages,
				"game_player_cards", cards);
		for (int i = 0; i < 4; i++) {
			Account a = t.seats[i];
			m.put("game_player_" + (i + 1) + "_nickname", a == null ? "" : a.nickname);
			m.put("game_player_" + (i + 1) + "_real_id", a == null ? "0" : a.id);
			m.put("game_player_" + (i + 1) + "_card", Integer.toString(t.played[i] == -1 ? 0 : t.played[i]));
		}
		return m;
	}

	/** Sends the table's state to each player at it, and its index line to every connected player. */
	void changed(Table t) {
		for (SocketIOClient c : socket.getAllClients()) {
			Account a = sessions.get(c.getSessionId());
			if (a != null && t.placeOf(a) >= 0)
				send(c, state(t, a));
			send(c, index(t));
		}
	}

	Table tableOf(Account a) {
		for (Table t : tables)
			if (a != null && t.placeOf(a) >= 0)
				return t;
		return null;
	}

	void enter(SocketIOClient client, Map<String, Object> data) {
		Account a = sessions.get(client.getSessionId());
		Table t = data == null ? null : tables.stream().filter(x -> x.id == number(data.get("game_id")))
				.findFirst().orElse(null);
		if (a == null || t == null) {
			sendError(client, "Mesa não encontrada.");
			return;
		}
		int from = t.placeOf(a), to = -1;
		if (data.containsKey("place"))
			to = number(data.get("place")) - 1;
		else
			for (int i = 3; i >= 0; i--)
				if (t.seats[i] == null)
					to = i;
		if (to < 0 || to > 3) {
			sendError(client, "A mesa está cheia.");
			return;
		}
		if (t.seats[to] != null && to != from) {
			sendError(client, "Esse lugar já está ocupado.");
			return;
		}
		if (from < 0)
			leave(client);
		else
			t.seats[from] = null;
		t.seats[to] = a;
		if (from < 0)
			send(client, object("s", "show-game", "game_id", Integer.toString(t.id)));
		changed(t);
	}

	void ready(SocketIOClient client) {
		Account a = sessions.get(client.getSessionId());
		Table t = tableOf(a);
		if (t == null || !t.state.equals("0"))
			return;
		int me = t.placeOf(a);
		t.ready[me] = !t.ready[me];
		boolean all = true;
		for (int i = 0; i < 4; i++)
			all &= t.seats[i] == null || t.ready[i];
		if (all) {
			List<Integer> deck = new ArrayList<Integer>();
			for (int card = 0; card < 40; card++)
				deck.add(card);
			Collections.shuffle(deck);
			for (int card = 0; card < 40; card++)
				t.hands[card % 4][card / 4] = deck.get(card);
			t.trump = deck.get(39);
			t.state = "1";
			t.next = t.nextSeated(3);
		}
		changed(t);
	}

	void play(SocketIOClient client, int position, int card) {
		Account a = sessions.get(client.getSessionId());
		Table t = tableOf(a);
		if (t == null || !t.state.equals("1")) {
			sendError(client, "O jogo ainda não começou.");
			return;
		}
		int me = t.placeOf(a);
		if (t.next != me) {
			sendError(client, "Não é a tua vez.");
			return;
		}
		if (position < 0 || position > 9 || card < 0 || t.hands[me][position] != card) {
			sendError(client, "Essa carta não está na tua mão.");
			return;
		}
		t.hands[me][position] = -1;
		t.played[me] = card;
		t.next = t.nextSeated(me);
		boolean trickDone = true, handsEmpty = true;
		for (int i = 0; i < 4; i++) {
			if (t.seats[i] == null)
				continue;
			trickDone &= t.played[i] != -1;
			for (int c : t.hands[i])
				handsEmpty &= c == -1;
		}
		if (trickDone) {
			t.state = "4";
			changed(t);
			Arrays.fill(t.played, -1);
			t.state = "1";
			if (handsEmpty)
				t.reset();
		}
		changed(t);
	}

	void message(SocketIOClient client, Map<String, Object> data) {
		Account a = sessions.get(client.getSessionId());
		Table t = tableOf(a);
		if (t == null)
			return;
		t.messages.add(object("from", a.nickname, "message", String.valueOf(data.get("msg"))));
		changed(t);
	}

	/** Frees the client's place; a running game there goes back to state "0". */
	void leave(SocketIOClient client) {
		Account a = sessions.get(client.getSessionId());
		Table t = tableOf(a);
		if (t == null)
			return;
		t.seats[t.placeOf(a)] = null;
		if (!t.state.equals("0"))
			t.reset();
		changed(t);
	}
}
