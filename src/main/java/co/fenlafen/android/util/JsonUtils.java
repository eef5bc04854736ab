package co.fenlafen.android.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.firebase.database.Exclude;

/** JSON of the app's beans, mapped as the database maps them (Firebase's @Exclude honoured, nulls left out). */
public class JsonUtils {
	public static final ObjectMapper MAPPER = JsonMapper.builder()
			.annotationIntrospector(new JacksonAnnotationIntrospector() {
				@Override
				public boolean hasIgnoreMarker(AnnotatedMember m) {
					return m.hasAnnotation(Exclude.class) || super.hasIgnoreMarker(m);
				}
			})
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.serializationInclusion(JsonInclude.Include.NON_NULL)
			.build();

	public static String toJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		}
		catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
