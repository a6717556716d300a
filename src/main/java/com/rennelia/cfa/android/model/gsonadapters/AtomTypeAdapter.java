/*
 * Maps one JSON object to an Atom and back through Gson's streaming reader and writer. read walks
 * the object's keys in any order, fills the matching setters, drops null values and skips unknown
 * keys. write emits only the fields that are set, using the same key names and the same
 * "video"/"question" spellings for the type, so its output can be read back.
 */
package com.rennelia.cfa.android.model.gsonadapters;

import com.rennelia.cfa.android.model.Atom;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class AtomTypeAdapter extends TypeAdapter<Atom> {

    private final static String TAG = AtomTypeAdapter.class.getSimpleName();

    @Override
    public Atom read(JsonReader in) throws IOException {
        Atom atom = new Atom();
        // Lenient mode lets the reader accept input that strict JSON rejects, such as unquoted
        // names or single-quoted strings.
        in.setLenient(true);
        in.beginObject();
        String name;
        while (in.hasNext()) {
            name = in.nextName();
            // A null value is consumed and the key ignored, so the Atom keeps whatever value its
            // constructor gave that field.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                continue;
            }

            switch (name) {
                case "module_id":
                    atom.setModuleId(in.nextString());
                    break;
                case "name":
                    atom.setName(in.nextString());
                    break;
                case "short_name":
                    atom.setShortName(in.nextString());
                    break;
                case "description":
                    atom.setDescription(in.nextString());
                    break;
                case "id":
                    // nextString also accepts a JSON number and returns its text, so an id sent as
                    // 42 is stored as "42".
                    atom.setId(in.nextString());
                    break;
                case "status":
                    // nextInt accepts a number or a numeric string such as "3"; anything else
                    // throws NumberFormatException out of read.
                    atom.setStatus(in.nextInt());
                    break;
                case "type":
                    String type = in.nextString();
                    // A type string other than the two listed matches no case and leaves the type
                    // unset.
                    switch (type) {
                        case "video":
                            atom.setType(Atom.AtomType.VIDEO);
                            break;
                        case "question":
                            atom.setType(Atom.AtomType.QUESTION);
                            break;
                    }
                    break;
                case "locked":
                    atom.setLocked(in.nextString());
                    break;
                default:
                    in.skipValue();
                    break;
            }
        }
        in.endObject();
        return atom;
    }

    @Override
    public void write(JsonWriter out, Atom value) throws IOException {
        out.beginObject();
        if (value.getDescription() != null)
            out.name("description").value(value.getDescription());
        if (value.getShortName() != null)
            out.name("short_name").value(value.getShortName());
        if (value.getModuleId() != null)
            out.name("module_id").value(value.getModuleId());
        if (value.getType() != null) {
            switch (value.getType()) {
                case VIDEO:
                    out.name("type").value("video");
                    break;
                case QUESTION:
                    out.name("type").value("question");
                    break;
            }
        }
        if (value.getId() != null)
            out.name("id").value(value.getId());
        if (value.getName() != null)
            out.name("name").value(value.getName());
        // A status of 0 counts as unset, so an Atom with status 0 is written with no status key at
        // all.
        if (value.getStatus() != 0)
            out.name("status").value(value.getStatus());
        if (value.getLocked() != null)
            out.name("locked").value(value.getLocked());
        out.endObject();
    }
}
