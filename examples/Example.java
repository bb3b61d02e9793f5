/*
 * The single entry map is the shared state through every step after the model is read. The
 * processor walks it and untitled against the Books entity, the typed Book view wraps it without a
 * copy, and BookRow wraps it once more for the lazy row. Each step therefore works on the same map
 * that the steps before it left behind. The model comes first because the processor needs its
 * Books entity.
 */
import com.sap.cds.CdsData;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.Row;
import com.sap.cds.impl.CdsDataImpl;
import com.sap.cds.impl.LazyRowImpl;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a CSN model, processes an entry of Books, reads it through a typed interface and loads a
 * lazy row from an in-memory store.
 */
public class Example {

	static final String CSN = """
			{"definitions": {
			 "Books": {"kind": "entity", "elements": {
			   "ID": {"key": true, "type": "cds.Integer"},
			   "title": {"type": "cds.String", "notNull": true},
			   "stock": {"type": "cds.Integer", "default": {"val": 0}}}}}}
			""";

	public interface Book extends CdsData {
		String getTitle();

		Book setTitle(String title);
	}

	static class BookRow extends CdsDataImpl implements Row {
		BookRow(Map<String, Object> data) {
			super(data);
		}

		@Override
		public StructuredType<?> ref() {
			return null;
		}
	}

	public static void main(String[] args) {
		CdsModel model = CdsModelReader.read(new CdsModelReader.Config(false, false),
				new ByteArrayInputStream(CSN.getBytes(StandardCharsets.UTF_8)));
		CdsEntity books = model.getEntity("Books");
		books.elements().forEach(e -> System.out.println("element " + e.getName() + ": " + e.getType().getName()));

		// Map.of gives an immutable map, so it is copied into a HashMap to let the processor and
		// the title setter write to it.
		Map<String, Object> entry = new HashMap<>(Map.of("ID", 1, "title", "  dune  "));
		Map<String, Object> untitled = new HashMap<>(Map.of("ID", 2));
		List<String> problems = new ArrayList<>();
		// The converter returns the trimmed text of cds.String values. In NULL mode the validator
		// receives null or missing values of notNull elements, such as the missing title of
		// untitled.
		CdsDataProcessor.create()
				.addConverter((path, element, type) -> "cds.String".equals(type.getName()),
						(path, element, value) -> ((String) value).trim())
				.addValidator((path, element, type) -> element.isNotNull(),
						(path, element, value) -> problems.add(element.getName() + " is missing"),
						CdsDataProcessor.Mode.NULL)
				.process(List.of(entry, untitled), books);
		System.out.println("processed " + entry + " and " + untitled + ", problems " + problems);

		Book book = CdsData.create(entry).as(Book.class).setTitle("Dune");
		System.out.println("typed " + book.getTitle() + " " + book.toJson());

		List<Row> rows = List.of(new BookRow(entry));
		// The store lambda returns a Result whose list() is the fixed rows. CqnSelect declares no
		// methods, so an empty anonymous class is enough.
		Row lazy = LazyRowImpl.lazyRow(select -> () -> rows, new CqnSelect() {
		});
		System.out.println("lazy row " + lazy.get("title") + " " + lazy.toJson());
	}
}
