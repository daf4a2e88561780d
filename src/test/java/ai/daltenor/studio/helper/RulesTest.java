package ai.daltenor.studio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ai.daltenor.studio.helper.ime.ImeMarker;
import ai.daltenor.studio.helper.protocol.Frames;
import ai.daltenor.studio.helper.protocol.HelperException;
import ai.daltenor.studio.helper.protocol.Json;
import ai.daltenor.studio.helper.protocol.JsonKt;
import ai.daltenor.studio.helper.tree.NodeTypes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the jobs rest on that need no phone: JSON, frames, request params, the marker file. */
public class RulesTest {

    @Test
    public void jsonValuesParseToTheirTypes() throws Exception {
        Map<?, ?> value = (Map<?, ?>) Json.INSTANCE.parse("{\"a\":[1,-2.5,1e3,true,null],\"s\":\"\\\"\\u00e8\\n\",\"o\":{}}");
        assertEquals(Arrays.asList(1L, -2.5, 1000.0, true, null), value.get("a"));
        assertEquals("\"\u00e8\n", value.get("s"));
        assertEquals(Map.of(), value.get("o"));
        assertEquals(9223372036854775807L, Json.INSTANCE.parse("9223372036854775807"));
        assertEquals(1.0E19, Json.INSTANCE.parse("10000000000000000000"));
        for (String bad : new String[] {"{\"a\" 1}", "[1,]", "\"open", "\"\\x\"", "tru", "-", "{1:2}", ""}) {
            assertThrows(bad, Json.ParseException.class, () -> Json.INSTANCE.parse(bad));
        }
        assertThrows(Json.ParseException.class, () -> Json.INSTANCE.parse("[".repeat(Json.MAX_DEPTH + 2)));
    }

    @Test
    public void stringifyWritesParsableJson() throws Exception {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("s", "a\"b\\c\n\u0001");
        value.put("n", List.of(1, 2.5, Double.NaN));
        value.put("z", null);
        String text = JsonKt.stringify(value);
        assertEquals("{\"s\":\"a\\\"b\\\\c\\n\\u0001\",\"n\":[1,2.5,null],\"z\":null}", text);
        assertEquals("a\"b\\c\n\u0001", ((Map<?, ?>) Json.INSTANCE.parse(text)).get("s"));
    }

    @Test
    public void framesAreLinesUpToTheLimit() throws IOException {
        InputStream in = new ByteArrayInputStream("{\"a\":1}\r\n\u00e8\nlast".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", Frames.read(in));
        assertEquals("\u00e8", Frames.read(in));
        assertEquals("last", Frames.read(in));
        assertNull(Frames.read(in));
        byte[] big = new byte[Frames.MAX_FRAME + 1];
        Arrays.fill(big, (byte) 'x');
        big[Frames.MAX_FRAME] = '\n';
        assertEquals(Frames.MAX_FRAME, Frames.read(new ByteArrayInputStream(big)).length());
    }

    /** Calls a param reader by its Kotlin name (boolean, int, ...: Java keywords). */
    private static Object read(ImeMarker params, String reader, Object... args) throws Throwable {
        for (java.lang.reflect.Method method : ImeMarker.class.getMethods()) {
            if (method.getName().equals(reader) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(params, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(reader);
    }

    private static String code(ImeMarker params, String reader, Object... args) {
        return assertThrows(HelperException.class, () -> read(params, reader, args)).getCode();
    }

    @Test
    public void paramsAreCheckedByType() throws Throwable {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("b", "yes");
        map.put("big", 2147483648L);
        map.put("n", 3L);
        map.put("nil", null);
        ImeMarker params = new ImeMarker(map);
        assertEquals(true, read(params, "boolean", "missing", true));
        assertEquals("invalid_params", code(params, "boolean", "b", false));
        assertEquals("invalid_params", code(params, "int", "big"));
        assertEquals(3, read(params, "int", "n"));
        assertNull(params.intOrNull("nil"));
        assertEquals(3.0, read(params, "double", "n"));
        assertEquals("invalid_params", code(params, "string", "n"));
        assertEquals("invalid_params", code(params, "list", "n"));
        assertEquals("invalid_params", code(params, "long", "b"));
    }

    @Test
    public void markerFileRoundTrips() throws Exception {
        File file = File.createTempFile("marker", ".json");
        ImeMarker marker = new ImeMarker(file);
        marker.write(new ImeMarker.Pending("k/.K", false, 42));
        assertEquals(new ImeMarker.Pending("k/.K", false, 42), marker.read());
        java.nio.file.Files.writeString(file.toPath(), "{\"previous\":\"k/.K\"} x");
        assertThrows(Json.ParseException.class, marker::read);
        assertTrue(file.delete());
        assertNull(marker.read());
    }

    @Test
    public void dpValuesRoundToTwoDecimals() {
        assertEquals(38.1, NodeTypes.round2(100 * 160.0 / 420), 0);
    }
}
