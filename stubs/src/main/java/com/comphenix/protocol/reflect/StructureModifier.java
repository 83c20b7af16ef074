// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

// Reads and writes the fields of one kind of a packet, by their index among the fields of that kind.
public class StructureModifier<TField> {
	private final Object[] target;
	private final int[] fields;
	private final Object[] defaults;
	private final Function<Object, TField> reader;
	private final Function<TField, Object> writer;

	// target: the packet's field values; fields: the positions in target this modifier sees, in order;
	// defaults: per seen field the instance writeDefaults() puts there (null: left alone, as for primitive fields);
	// reader/writer convert between the stored value and TField.
	public StructureModifier(Object[] target, int[] fields, Object[] defaults, Function<Object, TField> reader,
			Function<TField, Object> writer) {
		this.target = target;
		this.fields = fields;
		this.defaults = defaults;
		this.reader = reader;
		this.writer = writer;
	}

	public int size() {
		return this.fields.length;
	}

	public TField read(int fieldIndex) throws FieldAccessException {
		return this.reader.apply(this.target[position(fieldIndex)]);
	}

	public StructureModifier<TField> write(int fieldIndex, TField value) throws FieldAccessException {
		this.target[position(fieldIndex)] = this.writer.apply(value);
		return this;
	}

	// Writes only if the field exists.
	public StructureModifier<TField> writeSafely(int fieldIndex, TField value) throws FieldAccessException {
		if (fieldIndex >= 0 && fieldIndex < this.fields.length) {
			write(fieldIndex, value);
		}
		return this;
	}

	// Gives every non-primitive field its default instance (an empty array, a zero position...).
	public StructureModifier<TField> writeDefaults() throws FieldAccessException {
		for (int i = 0; i < this.fields.length; i++) {
			if (this.defaults[i] != null) {
				this.target[this.fields[i]] = this.defaults[i];
			}
		}
		return this;
	}

	public List<TField> getValues() throws FieldAccessException {
		List<TField> values = new ArrayList<>();
		for (int i = 0; i < this.fields.length; i++) {
			values.add(read(i));
		}
		return values;
	}

	private int position(int fieldIndex) {
		if (fieldIndex < 0) {
			throw new FieldAccessException("Field index (" + fieldIndex + ") cannot be negative.");
		}
		if (fieldIndex >= this.fields.length) {
			throw new FieldAccessException("Field index out of bounds. (Index: " + fieldIndex + ", Size: " + this.fields.length + ")");
		}
		return this.fields[fieldIndex];
	}
}
