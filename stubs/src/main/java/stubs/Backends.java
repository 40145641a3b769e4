/*
 * Serves fixed JSON routes for padel courts, a restaurant, transport orders, a message sender, a
 * retailer's agent hand-over, profiling and balance, and product suggestions. Every created record
 * is kept in in-memory lists that later calls read and change. One shared counter numbers padel
 * bookings, restaurant clients and bookings, carriers and orders, so ids grow across all of them
 * within a run. Padel and table bookings are refused with 409 while a confirmed or uncancelled
 * booking holds the same slot, and cancelling only rewrites the estado field, which frees that
 * slot again. Profiling, balance and order prices are computed from the request's digits or
 * weight, so the same input gives the same figures.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import stubs.Http.Reply;
import stubs.Http.Request;

/**
 * Stand-in for the outside back ends the MCP tool server calls: the padel booking API, the
 * restaurant API, the transport API, a WhatsApp-style message sender, the retailer's agent
 * hand-over, credit bureau and collections API, and the store's product-suggestion search. All
 * state is in memory and changes with the calls. Start: {@code java stubs.Backends [port]}
 * (default 8090, or BACKENDS_PORT).
 */
public final class Backends {

	private final AtomicInteger ids = new AtomicInteger(100);

	private final List<Map<String, Object>> padelReservas = new CopyOnWriteArrayList<>();

	private final List<Map<String, Object>> clientes = new CopyOnWriteArrayList<>();

	private final List<Map<String, Object>> reservas = new CopyOnWriteArrayList<>();

	private final List<Map<String, Object>> transportistas = new CopyOnWriteArrayList<>();

	private final List<Map<String, Object>> ordenes = new CopyOnWriteArrayList<>();

	/** Every message the sender accepted, newest last. */
	public final List<JsonNode> whatsappMessages = new CopyOnWriteArrayList<>();

	/** Every conversation handed to an agent, newest last. */
	public final List<JsonNode> agentRedirects = new CopyOnWriteArrayList<>();

	private static final Map<String, String> CLUBES = Map.of("1", "Break Point Padel", "2", "Pro Padel Cuenca");

	private static final List<Map<String, Object>> MESAS = List.of(mesa(1, 2, "Terraza"), mesa(2, 4, "Salón"),
			mesa(3, 6, "Salón"));

	private static final List<Map<String, Object>> PLATOS = List.of(plato(1, "Locro de papa", "Entrada", 4.5),
			plato(2, "Seco de chivo", "Fuerte", 9.75), plato(3, "Hornado", "Fuerte", 11.0),
			plato(4, "Helado de paila", "Postre", 3.25));

	private static final List<Map<String, Object>> PRODUCTOS = List.of(
			producto("101", "Refrigeradora Mabe 250Lt", "Mabe", "Refrigeración", 529.0, 599.0),
			producto("102", "Refrigeradora Indurama 400Lt", "Indurama", "Refrigeración", 849.0, 899.0),
			producto("201", "Cocina Indurama 4 quemadores", "Indurama", "Electromenores", 319.0, 349.0),
			producto("301", "Lavadora LG 18kg", "LG", "Lavado y secado", 689.0, 720.0),
			producto("401", "Televisor Samsung 55 pulgadas", "Samsung", "Audio y video", 599.0, 699.0));

	public Http routes() {
		return new Http()
			// padel
			.route("GET", "/padel/clubs/availability/([^/]+)", this::padelDia)
			.route("GET", "/padel/clubs/([^/]+)/canchas/availability", this::padelCanchas)
			.route("POST", "/padel/reservas/?", this::padelReservar)
			.route("GET", "/padel/reservas/cliente/([^/]+)", r -> Reply.ok(padelReservas.stream()
				.filter(x -> x.get("id_cliente").equals(r.group(1)))
				.toList()))
			.route("DELETE", "/padel/reservas/([^/]+)", this::padelCancelar)
			// restaurant
			.route("POST", "/restaurante/clientes", this::crearCliente)
			.route("GET", "/restaurante/clientes/whatsapp/(.+)", r -> clientes.stream()
				.filter(c -> c.get("whatsapp").equals(r.group(1)))
				.findFirst()
				.map(Reply::ok)
				.orElse(Reply.error(404, "Cliente no encontrado")))
			.route("POST", "/restaurante/reservas", this::crearReserva)
			.route("PATCH", "/restaurante/reservas/cancelar/(\\d+)", this::cancelarReserva)
			.route("GET", "/restaurante/reservas/cliente", r -> Reply.ok(reservas.stream()
				.filter(x -> !r.query().containsKey("cliente_id")
						|| x.get("id_cliente").toString().equals(r.query().get("cliente_id")))
				.map(Backends::sinCliente)
				.toList()))
			.route("GET", "/restaurante/menus/fecha", this::menus)
			.route("GET", "/restaurante/platos", r -> Reply.ok(PLATOS))
			.route("GET", "/restaurante/mesas/disponibles", this::mesasDisponibles)
			// transport
			.route("POST", "/transporte/transportistas/register", this::registrarTransportista)
			.route("GET", "/transporte/transportistas/?", r -> Reply.ok(transportistas))
			.route("POST", "/transporte/ordenes/?", this::crearOrden)
			// WhatsApp-style sender
			.route("POST", "/whatsapp/messages", this::enviarWhatsapp)
			.route("GET", "/whatsapp/messages", r -> Reply.ok(whatsappMessages))
			// retailer: agents, credit bureau, collections
			.route("POST", "/marcimex/agentes/redireccion", r -> {
				agentRedirects.add(r.body());
				return Reply.json(201, Map.of("ticket", agentRedirects.size()));
			})
			.route("GET", "/marcimex/agentes/redireccion", r -> Reply.ok(agentRedirects))
			.route("POST", "/marcimex/perfilamiento", this::perfilamiento)
			.route("GET", "/marcimex/saldo/(\\d+)", this::saldo)
			// product suggestions
			.route("GET", "/vtex/graphql", this::productSuggestions);
	}

	// ---- padel -------------------------------------------------------------------------------

	private boolean ocupada(String club, String cancha, String fecha, String hora) {
		return padelReservas.stream()
			.anyMatch(x -> x.get("estado").equals("Confirmada") && x.get("id_club").equals(club)
					&& x.get("cancha_id_local").equals(cancha) && x.get("fecha").equals(fecha)
					&& x.get("hora_inicio").equals(hora));
	}

	private List<Map<String, Object>> canchasLibres(String club, String fecha, String hora) {
		List<Map<String, Object>> libres = new ArrayList<>();
		for (String cancha : List.of("1", "2")) {
			if (!ocupada(club, cancha, fecha, hora)) {
				libres.add(Map.of("id_club", club, "cancha_id_local", cancha, "nombre_cancha", "Cancha " + cancha,
						"precio_hora", precioHora(hora)));
			}
		}
		return libres;
	}

	private static double precioHora(String hora) {
		return LocalTime.parse(hora).getHour() >= 18 ? 24.0 : 18.0;
	}

	private Reply padelDia(Request r) {
		LocalDate.parse(r.group(1));
		List<Map<String, Object>> clubs = new ArrayList<>();
		CLUBES.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(club -> {
			List<String> horas = new ArrayList<>();
			for (int h = 8; h <= 21; h++) {
				String hora = "%02d:00".formatted(h);
				if (!canchasLibres(club.getKey(), r.group(1), hora).isEmpty()) {
					horas.add(hora);
				}
			}
			clubs.add(Map.of("id_club", club.getKey(), "nombre", club.getValue(), "horasDisponibles", horas,
					"precio_minimo", 18.0));
		});
		return Reply.ok(clubs);
	}

	private Reply padelCanchas(Request r) {
		if (!CLUBES.containsKey(r.group(1))) {
			return Reply.error(404, "Club no encontrado");
		}
		return Reply.ok(canchasLibres(r.group(1), r.query().get("fecha"), r.query().get("hora_inicio")));
	}

	private Reply padelReservar(Request r) {
		JsonNode b = r.body();
		String club = b.path("id_club").asText(), cancha = b.path("cancha_id_local").asText();
		if (!CLUBES.containsKey(club)) {
			return Reply.error(404, "Club no encontrado");
		}
		if (ocupada(club, cancha, b.path("fecha").asText(), b.path("hora_inicio").asText())) {
			return Reply.error(409, "La cancha ya está reservada en ese horario");
		}
		String id = "PAD-" + ids.incrementAndGet();
		Map<String, Object> reserva = new LinkedHashMap<>(Map.of("_id", id, "id_club", club, "cancha_id_local", cancha,
				"id_cliente", b.path("id_cliente").asText(), "fecha", b.path("fecha").asText(), "hora_inicio",
				b.path("hora_inicio").asText(), "hora_fin", b.path("hora_fin").asText(), "estado", "Confirmada"));
		padelReservas.add(reserva);
		return Reply.json(201, Map.of("id", id, "estado", "Confirmada", "mensajeConfirmacion",
				"Reserva %s en %s, cancha %s, %s %s".formatted(id, CLUBES.get(club), cancha, reserva.get("fecha"),
						reserva.get("hora_inicio"))));
	}

	private Reply padelCancelar(Request r) {
		Map<String, Object> reserva = padelReservas.stream()
			.filter(x -> x.get("_id").equals(r.group(1)))
			.findFirst()
			.orElse(null);
		if (reserva == null) {
			return Reply.error(404, "Reserva no encontrada");
		}
		if (!reserva.get("id_cliente").equals(r.query().get("userIdentifier"))) {
			return Reply.error(403, "La reserva pertenece a otro cliente");
		}
		reserva.put("estado", "Cancelada");
		return Reply.ok(Map.of("estado", "Cancelada", "mensaje", "Reserva " + r.group(1) + " cancelada"));
	}

	// ---- restaurant --------------------------------------------------------------------------

	private Reply crearCliente(Request r) {
		String whatsapp = r.body().path("whatsapp").asText();
		if (whatsapp.isBlank() || clientes.stream().anyMatch(c -> c.get("whatsapp").equals(whatsapp))) {
			return Reply.error(400, "WhatsApp vacío o ya registrado");
		}
		Map<String, Object> cliente = Map.of("id", ids.incrementAndGet(), "nombre", r.body().path("nombre").asText(),
				"whatsapp", whatsapp);
		clientes.add(cliente);
		return Reply.ok(cliente);
	}

	private Reply crearReserva(Request r) {
		JsonNode b = r.body();
		int clienteId = b.path("id_cliente").asInt();
		if (clientes.stream().noneMatch(c -> c.get("id").equals(clienteId))) {
			return Reply.error(404, "Cliente " + clienteId + " no existe");
		}
		Map<String, Object> mesa = MESAS.stream()
			.filter(m -> m.get("id").equals(b.path("id_mesa").asInt()))
			.findFirst()
			.orElse(null);
		LocalDate fecha = LocalDateTime.parse(b.path("fecha_reserva").asText()).toLocalDate();
		if (mesa == null || !mesaLibre((Integer) mesa.get("id"), fecha)) {
			return Reply.error(409, "Mesa no disponible");
		}
		Map<String, Object> reserva = new LinkedHashMap<>();
		reserva.put("id", ids.incrementAndGet());
		reserva.put("mesa", "Mesa " + mesa.get("id"));
		reserva.put("ubicacion", mesa.get("ubicacion"));
		reserva.put("fecha_reserva", fecha.toString());
		reserva.put("estado", b.path("estado").asText("confirmada"));
		reserva.put("fecha_registro", LocalDateTime.now().withNano(0).toString());
		reserva.put("id_cliente", clienteId);
		reserva.put("id_mesa", mesa.get("id"));
		reservas.add(reserva);
		return Reply.ok(sinCliente(reserva));
	}

	private static Map<String, Object> sinCliente(Map<String, Object> reserva) {
		Map<String, Object> copy = new LinkedHashMap<>(reserva);
		copy.remove("id_cliente");
		copy.remove("id_mesa");
		return copy;
	}

	private boolean mesaLibre(int mesa, LocalDate fecha) {
		return reservas.stream()
			.noneMatch(x -> x.get("id_mesa").equals(mesa) && x.get("fecha_reserva").equals(fecha.toString())
					&& !x.get("estado").equals("cancelada"));
	}

	private Reply cancelarReserva(Request r) {
		int id = Integer.parseInt(r.group(1));
		for (Map<String, Object> reserva : reservas) {
			if (reserva.get("id").equals(id)) {
				reserva.put("estado", "cancelada");
				return Reply.ok(Map.of("mensaje", "Reserva " + id + " cancelada"));
			}
		}
		return Reply.error(404, "Reserva " + id + " no encontrada");
	}

	private Reply menus(Request r) {
		LocalDateTime at = LocalDateTime.parse(r.query().get("target_datetime"));
		LocalDate day = at.toLocalDate();
		boolean noche = at.getHour() >= 18;
		LocalDateTime inicio = day.atTime(noche ? 18 : 11, 0), fin = day.atTime(noche ? 23 : 17, 0);
		if (at.isBefore(day.atTime(11, 0)) || at.isAfter(day.atTime(23, 0))) {
			return Reply.ok(List.of());
		}
		List<Map<String, Object>> items = PLATOS.stream().filter(p -> noche || !"Postre".equals(p.get("categoria"))).map(p -> {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("nombre_plato", p.get("nombre"));
			item.put("categoria", p.get("categoria"));
			item.put("precio_base", p.get("precio_base"));
			item.put("precio_especial", noche ? null : Math.round((Double) p.get("precio_base") * 90) / 100.0);
			return item;
		}).toList();
		return Reply.ok(List.of(Map.of("nombre", noche ? "Menú de la noche" : "Menú del día", "inicio",
				inicio.toString(), "fin", fin.toString(), "items", items)));
	}

	private Reply mesasDisponibles(Request r) {
		LocalDate fecha = LocalDateTime.parse(r.query().get("fecha_hora")).toLocalDate();
		return Reply.ok(MESAS.stream().filter(m -> mesaLibre((Integer) m.get("id"), fecha)).toList());
	}

	// ---- transport ---------------------------------------------------------------------------

	private Reply registrarTransportista(Request r) {
		JsonNode t = r.body().path("transportista"), v = r.body().path("vehiculo");
		if (t.path("whatsapp").asText().isBlank()) {
			return Reply.error(422, "transportista.whatsapp es obligatorio");
		}
		Map<String, Object> vehiculo = new LinkedHashMap<>();
		vehiculo.put("placa", v.path("placa").asText());
		vehiculo.put("carga_maxima", v.path("carga_maxima").isNumber() ? v.path("carga_maxima").asDouble() : null);
		Map<String, Object> transportista = Map.of("_id", "T" + ids.incrementAndGet(), "nombre",
				t.path("nombre").asText(), "telefono_whatsapp", t.path("whatsapp").asText(), "vehiculos",
				List.of(vehiculo));
		transportistas.add(transportista);
		return Reply.json(201, transportista);
	}

	private Reply crearOrden(Request r) {
		JsonNode b = r.body();
		double peso = b.path("peso_aproximado").asDouble();
		Map<String, Object> orden = new LinkedHashMap<>();
		orden.put("_id", "O" + ids.incrementAndGet());
		for (String field : List.of("whatsappCliente", "nombreCliente", "carga", "origen", "destino", "fecha", "hora")) {
			orden.put(field, b.path(field).asText());
		}
		orden.put("peso_aproximado", peso);
		orden.put("whatsappTransportistaAsignado", null);
		orden.put("precio", String.format(Locale.ROOT, "%.2f", 40 + 15 * peso));
		orden.put("estado", "pendiente");
		ordenes.add(orden);
		return Reply.json(201, orden);
	}

	// ---- WhatsApp-style sender ---------------------------------------------------------------

	private Reply enviarWhatsapp(Request r) {
		String auth = r.header("Authorization");
		// The token's value is never checked here; any header starting with "Bearer " passes
		// unless it is exactly "Bearer null", whereas the real Cloud API rejects access tokens it
		// does not recognise.
		if (auth == null || !auth.startsWith("Bearer ") || auth.equals("Bearer null")) {
			return Reply.error(401, "missing bearer token");
		}
		whatsappMessages.add(r.body());
		String to = r.body().path("to").asText();
		return Reply.ok(Map.of("messaging_product", "whatsapp", "contacts", List.of(Map.of("input", to, "wa_id", to)),
				"messages", List.of(Map.of("id", "wamid." + whatsappMessages.size()))));
	}

	// ---- retailer ----------------------------------------------------------------------------

	private static int digitSum(String s) {
		return s.chars().filter(Character::isDigit).map(c -> c - '0').sum();
	}

	private Reply perfilamiento(Request r) {
		String cedula = r.body().path("cedula").asText();
		int sum = digitSum(cedula) + digitSum(r.body().path("fecha_nacimiento").asText());
		String segmento = List.of("A", "B", "C").get(sum % 3);
		return Reply.ok(Map.of("cedula", cedula, "segmento", segmento, "cupo", 500 + 100 * (sum % 10)));
	}

	private Reply saldo(Request r) {
		String fecha = r.query().getOrDefault("fecha_nacimiento", "");
		if (!fecha.matches("\\d{2}-\\d{2}-\\d{4}")) {
			return Reply.error(400, "fecha_nacimiento debe tener el formato dd-MM-yyyy");
		}
		int sum = digitSum(r.group(1)) + digitSum(fecha);
		Map<String, Object> saldo = new LinkedHashMap<>();
		saldo.put("nro_ide", r.group(1));
		saldo.put("deuda_total", 25.5 * sum);
		saldo.put("cuotas_pendientes", sum % 12);
		saldo.put("cuotas_vencidas", sum % 3);
		return Reply.ok(saldo);
	}

	private Reply productSuggestions(Request r) throws Exception {
		JsonNode extensions = Http.JSON.readTree(r.query().get("extensions"));
		JsonNode variables = Http.JSON.readTree(Base64.getDecoder().decode(extensions.path("variables").asText()));
		String[] words = variables.path("fullText").asText().toLowerCase(Locale.ROOT).split("\\W+");
		List<Map<String, Object>> found = PRODUCTOS.stream().filter(p -> {
			String text = (p.get("productName") + " " + p.get("categories")).toLowerCase(Locale.ROOT);
			for (String w : words) {
				if (w.length() > 2 && text.contains(w.replaceAll("s$", ""))) {
					return true;
				}
			}
			return false;
		}).toList();
		return Reply.ok(Map.of("data", Map.of("productSuggestions", Map.of("count", found.size(), "products",
				found.stream().limit(variables.path("count").asInt(3)).toList()))));
	}

	// ---- seed helpers ------------------------------------------------------------------------

	private static Map<String, Object> mesa(int id, int capacidad, String ubicacion) {
		return Map.of("id", id, "capacidad", capacidad, "ubicacion", ubicacion);
	}

	private static Map<String, Object> plato(int id, String nombre, String categoria, double precio) {
		return Map.of("id", id, "nombre", nombre, "categoria", categoria, "precio_base", precio);
	}

	private static Map<String, Object> producto(String id, String name, String brand, String category, double price,
			double list) {
		Map<String, Object> offer = Map.of("Price", price, "Tax", 0.0, "ListPrice", list, "spotPrice", price,
				"Installments", List.of(Map.of("Count", 12, "Value", Math.round(list / 12 * 100) / 100.0)));
		return Map.of("productId", id, "productName", name, "brand", brand, "categories", List.of(category), "link",
				"/" + name.toLowerCase(Locale.ROOT).replace(' ', '-') + "/p", "items",
				List.of(Map.of("itemId", id + "1", "images", List.of(Map.of("imageUrl", "/img/" + id + ".jpg")),
						"sellers", List.of(Map.of("commertialOffer", offer)))),
				"specificationGroups", List.of(Map.of("name", "Especificaciones", "specifications",
						List.of(Map.of("name", "Marca", "values", List.of(brand))))));
	}

	public HttpServer start(int port) {
		return routes().start(port);
	}

	public static void main(String[] args) {
		int port = Http.port(args, "BACKENDS_PORT", 8090);
		new Backends().start(port);
		System.out.println("Back-end stand-ins listening on http://127.0.0.1:" + port);
	}

}
