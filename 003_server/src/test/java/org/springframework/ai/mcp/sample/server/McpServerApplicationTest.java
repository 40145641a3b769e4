/*
 * Runs the whole server application on a random port and calls each tool family over MCP, the way
 * a client would. A stub HTTP server for the back ends starts once per class, and its address is
 * handed to the application as the backends property. Each call opens its own client, and call()
 * parses the first text result as JSON. One-time codes are never returned by a tool, so the tests
 * read them from the captured console output. Validating a code unlocks per-user tools. The stub
 * keeps lists of the WhatsApp messages and agent redirects it received. Tests note a list's size
 * before calling, since the stub is shared.
 */
package org.springframework.ai.mcp.sample.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import stubs.Backends;

import static org.assertj.core.api.Assertions.assertThat;

/** Every tool family called over MCP, with the back ends of stubs/ behind the server. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.shutdown=immediate")
@ExtendWith(OutputCaptureExtension.class)
class McpServerApplicationTest {

	/**
	 * Static so the stub and its recorded lists outlive each test instance and are shared by all
	 * tests.
	 */
	static final Backends backends = new Backends();

	static HttpServer server;

	/**
	 * Parses the JSON text that the tools return.
	 */
	static final ObjectMapper json = new ObjectMapper();

	/**
	 * The random port the application took, injected per test instance.
	 */
	@LocalServerPort
	int port;

	@BeforeAll
	static void startBackends() {
		// Port 0; the actual port is read back through server.getAddress().
		server = backends.start(0);
	}

	@AfterAll
	static void stopBackends() {
		// Zero means the stub stops without waiting for exchanges in progress.
		server.stop(0);
	}

	/**
	 * The supplier is read lazily, when the property is first resolved, so it sees the port of the
	 * stub already started.
	 */
	@DynamicPropertySource
	static void backendUrl(DynamicPropertyRegistry registry) {
		registry.add("backends", () -> "http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Opens a new SSE client for every call and closes it on return. initialize() does the
	 * protocol handshake before the call. Error results are returned, not thrown, so tests can
	 * assert on isError.
	 */
	McpSchema.CallToolResult result(String tool, Map<String, Object> args) {
		try (McpSyncClient client = McpClient.sync(HttpClientSseClientTransport.builder("http://127.0.0.1:" + port).build())
			.build()) {
			client.initialize();
			return client.callTool(new McpSchema.CallToolRequest(tool, args));
		}
	}

	/**
	 * isError may be null, and only TRUE counts as a failure. The text becomes the assertion's
	 * description so a failing tool shows its message.
	 */
	JsonNode call(String tool, Map<String, Object> args) throws Exception {
		McpSchema.CallToolResult result = result(tool, args);
		String text = ((McpSchema.TextContent) result.content().get(0)).text();
		assertThat(result.isError()).as(text).isNotEqualTo(Boolean.TRUE);
		return json.readTree(text);
	}

	/** Generates a one-time code for the user; it reaches the user through the server's console only. */
	String otp(String identificacion, CapturedOutput output) throws Exception {
		// Generation must succeed without returning the code itself in the response.
		JsonNode generated = call("otp_generate",
				Map.of("request", Map.of("identificacion", identificacion, "primer_nombre", "Ana")));
		assertThat(generated.path("status").asText()).isEqualTo("success");
		assertThat(generated.hasNonNull("otp")).isFalse();
		// Scans all captured output and keeps the last match, because codes generated earlier for
		// the same identificacion stay in the console. Returns null when none was printed.
		Matcher code = Pattern.compile("OTP asignado para " + identificacion + ": (\\d{6})").matcher(output.getOut());
		String last = null;
		while (code.find()) {
			last = code.group(1);
		}
		return last;
	}

	/**
	 * Generates, reads and validates a code, which the per-user tools then rely on.
	 */
	void validate(String identificacion, CapturedOutput output) throws Exception {
		assertThat(call("otp_validate", Map.of("request", Map.of("identificacion", identificacion, "otp",
				otp(identificacion, output)))).path("status").asText()).isEqualTo("success");
	}

	/**
	 * A wrong code is refused. The right one succeeds once. A second use finds no code, so
	 * validation consumes it.
	 */
	@Test
	void otpIsGeneratedThenValidatedOnceAndAWrongOneRefused(CapturedOutput output) throws Exception {
		String code = otp("0100000002", output);
		assertThat(call("otp_validate", Map.of("request", Map.of("identificacion", "0100000002", "otp", "123456")))
			.path("message").asText()).isEqualTo("OTP inválido");
		assertThat(call("otp_validate", Map.of("request", Map.of("identificacion", "0100000002", "otp", code)))
			.path("status").asText()).isEqualTo("success");
		assertThat(call("otp_validate", Map.of("request", Map.of("identificacion", "0100000002", "otp", code)))
			.path("message").asText()).isEqualTo("No se encontró OTP para este usuario");
	}

	@Test
	void creditTypesAndInvestmentsAfterTheOtp(CapturedOutput output) throws Exception {
		// Credit types need no code, but investments return an error until the user has validated
		// one.
		assertThat(call("credito_getTiposCreditos", Map.of())).hasSize(5);
		assertThat(result("inversion_obtener", Map.of("request", Map.of("identificacion", "0100000001"))).isError())
			.isTrue();
		validate("0100000001", output);
		assertThat(call("inversion_obtener", Map.of("request", Map.of("identificacion", "0100000001")))).hasSize(2);
		// A validated user with no investments gets an empty list, not an error.
		validate("0999999999", output);
		assertThat(call("inversion_obtener", Map.of("request", Map.of("identificacion", "0999999999")))).isEmpty();
	}

	@Test
	void stickerReachesTheSender() throws Exception {
		// Counting first makes the assertions independent of messages other tests left in the
		// shared list.
		int before = backends.whatsappMessages.size();
		call("whatsapp_enviarStiker", Map.of("requestSendStiker", Map.of("whatsapp", "593991112233", "id_stiker", "st-7")));
		assertThat(backends.whatsappMessages).hasSize(before + 1);
		assertThat(backends.whatsappMessages.get(before).path("sticker").path("id").asText()).isEqualTo("st-7");
	}

	/**
	 * Books a court, then checks that the same slot is refused to another client. Cancellation is
	 * refused to anyone but the owner. Listing shows the owner's booking as cancelled.
	 */
	@Test
	void padelOverTheBackEndBooksViewsAndCancels() throws Exception {
		String user = "+593990000001";
		JsonNode reserva = call("padel_crearReserva", Map.of("peticion", Map.of("id_club", "1", "cancha_id_local", "2",
				"id_cliente", user, "fecha", "2027-01-10", "hora_inicio", "19:00", "hora_fin", "20:00")));
		assertThat(reserva.path("estado").asText()).isEqualTo("Confirmada");
		assertThat(call("padel_verificarDisponibilidad",
				Map.of("peticion", Map.of("id_club", "1", "fecha", "2027-01-10", "hora_inicio", "19:00")))
			.path("canchasDisponibles")).hasSize(1);
		assertThat(call("padel_crearReserva", Map.of("peticion", Map.of("id_club", "1", "cancha_id_local", "2",
				"id_cliente", "otro", "fecha", "2027-01-10", "hora_inicio", "19:00", "hora_fin", "20:00")))
			.path("estado").asText()).isEqualTo("Fallida");
		assertThat(call("padel_encontrarBloquesDisponibles", Map.of("peticion", Map.of("fecha", "2027-01-10")))
			.path("disponibilidadDiaria")).hasSize(2);
		String id = reserva.path("id").asText();
		assertThat(call("padel_cancelarReserva", Map.of("peticion", Map.of("id_reserva", id, "identificadorUsuario", "otro")))
			.path("estado").asText()).isEqualTo("Fallida");
		assertThat(call("padel_cancelarReserva", Map.of("peticion", Map.of("id_reserva", id, "identificadorUsuario", user)))
			.path("estado").asText()).isEqualTo("Cancelada");
		assertThat(call("padel_verReservas", Map.of("peticion", Map.of("identificadorUsuario", user)))
			.at("/reservas/0/estado").asText()).isEqualTo("Cancelada");
	}

	@Test
	void padelInMemory() throws Exception {
		// The English-named tools keep their data in the application, without the stub, and their
		// ids start with PAD-.
		assertThat(call("findAvailableSlots", Map.of("request", Map.of("date", "2027-01-10"))).path("dailyAvailability"))
			.hasSize(3);
		assertThat(call("createReservation", Map.of("request", Map.of("clubId", 1, "courtId", 2, "date", "2027-01-10",
				"time", "18:00", "userInfo", Map.of("name", "Ana")))).path("reservationId").asText()).startsWith("PAD-");
	}

	@Test
	void restaurantClientsReservationsMenusDishesAndTables() throws Exception {
		// Looks the created client up by number and expects the same id back, then books table 3.
		// Tables free an hour later exclude it. After cancelling, the booking is listed as
		// cancelled.
		JsonNode cliente = call("restaurante_crearCliente", Map.of("cliente", Map.of("whatsapp", "593987", "nombre", "Luis")));
		assertThat(call("restaurante_buscarCliente", Map.of("whatsapp", "593987")).path("id")).isEqualTo(cliente.path("id"));
		JsonNode reserva = call("restaurante_crearReserva", Map.of("reserva", Map.of("id_sucursal", 1, "id_cliente",
				cliente.path("id").asInt(), "id_mesa", 3, "fecha_reserva", "2027-02-14T20:00:00", "estado", "confirmada")));
		assertThat(call("restaurante_listarMesasDisponibles", Map.of("fecha_reserva", "2027-02-14T21:00:00")))
			.extracting(m -> m.path("id").asInt()).containsExactly(1, 2);
		call("restaurante_cancelarReserva", Map.of("reservaId", reserva.path("id").asInt()));
		assertThat(call("restaurante_listarReservas", Map.of("clienteId", cliente.path("id").asInt())).at("/0/estado")
			.asText()).isEqualTo("cancelada");
		assertThat(call("restaurante_listarMenusVigentes", Map.of("targetDateTime", "2027-02-14T20:00:00"))
			.at("/0/items")).hasSize(4);
		assertThat(call("restaurante_listarPlatos", Map.of())).hasSize(4);
	}

	@Test
	void transportOrderNotifiesRegisteredTransporters() throws Exception {
		// Registers a transporter first, so the new order has someone to notify.
		call("registerNewTransporter", Map.of("newTransporter", Map.of("whatsapp", "593911", "nombre", "Pedro"),
				"newVehiculo", Map.of("placa", "ABC-123", "carga_maxima", 8.0)));
		int before = backends.whatsappMessages.size();
		JsonNode orden = call("registerNewOrder", Map.of("orden", Map.of("whatsappCliente", "593922", "nombreCliente",
				"Rosa", "carga", "Cemento", "peso_aproximado", 2.0, "origen", "Cuenca", "destino", "Loja", "fecha",
				"2027-03-01", "hora", "08:00")));
		assertThat(orden.path("precio").asText()).isEqualTo("70.00");
		// Only messages sent after the order count. One must go to the transporter, with the order
		// id in its body and as the start of its first button's reply id.
		assertThat(backends.whatsappMessages.subList(before, backends.whatsappMessages.size()))
			.anyMatch(m -> m.path("to").asText().equals("593911")
					&& m.at("/interactive/body/text").asText().contains(orden.path("_id").asText())
					&& m.at("/interactive/action/buttons/0/reply/id").asText().startsWith(orden.path("_id").asText()));
	}

	@Test
	void agentRedirectBothWaysWithProfilingForCredit() throws Exception {
		// The direct redirect only hands the summary over. The profiled one, with cedula and
		// payment type, must add a profiling section and the cedula to the message.
		assertThat(call("redirect_to_agent_direct", Map.of("request",
				Map.of("platformId", "p1", "usuario", "u1", "resumen_conversacion", "quiere una cocina")))
			.path("status").asInt()).isEqualTo(201);
		assertThat(call("redirect_to_agent", Map.of("request", Map.of("platformId", "p2", "usuario", "u2", "cedula",
				"0102030405", "tipo_pago", "CREDITO_DIRECTO", "fecha_nacimiento", "25/07/1997", "resumen_conversacion",
				"financiar refrigeradora"))).path("status").asInt()).isEqualTo(201);
		// The last entry is the message of the second redirect above.
		String mensaje = backends.agentRedirects.get(backends.agentRedirects.size() - 1).path("mensaje").asText();
		assertThat(mensaje).contains("financiar refrigeradora").contains("PERFILAMIENTO").contains("0102030405");
	}

	@Test
	void balancePaymentMenuAndCategories() throws Exception {
		// Compared as an exact double against the computed product.
		assertThat(call("consultar_deuda_actual", Map.of("request", Map.of("nro_ide", "0102030405", "fecha_nacimiento",
				"25-07-1997"))).path("deuda_total").asDouble()).isEqualTo(25.5 * (15 + 40));
		assertThat(call("get_payment_options", Map.of()).path("cuentas_bancarias")).isNotEmpty();
		assertThat(call("get_main_menu", Map.of()).path("opciones")).isNotEmpty();
		assertThat(call("get_product_categories", Map.of()).path("categorias")).hasSize(7);
	}

	@Test
	void cedulaCheckDigitAndProvince() throws Exception {
		// Only this test's valid number is checked for its issuing province.
		JsonNode valid = call("validar_cedula", Map.of("request", Map.of("cedula", "0102030400")));
		assertThat(valid.path("provincia_emision").asText()).isEqualTo("Azuay");
		// Changing only the last digit makes the number invalid.
		assertThat(call("validar_cedula", Map.of("request", Map.of("cedula", "0102030401"))).path("valida").asBoolean())
			.isFalse();
		assertThat(call("validar_cedula", Map.of("request", Map.of("cedula", "2602030405"))).path("error").asText())
			.contains("provincia");
	}

	@Test
	void priceAndProductSearch() throws Exception {
		// Three units must total exactly 3601.5.
		assertThat(call("calculatePriceTool", Map.of("request", Map.of("product", "Laptop", "quantity", 3)))
			.path("totalPrice").asDouble()).isEqualTo(3601.5);
		// count limits the products returned, while totalFound still counts every match: 2 found,
		// 1 returned.
		JsonNode found = call("search_products", Map.of("request", Map.of("query", "refrigeradoras", "count", 1)));
		assertThat(found.path("totalFound").asInt()).isEqualTo(2);
		assertThat(found.path("products")).hasSize(1);
		// A query with a trailing ">" still finds the washer's detail.
		assertThat(call("search_product_detail", Map.of("request", Map.of("query", "lavadora>")))
			.at("/products/0/price").asDouble()).isEqualTo(689.0);
	}

}
