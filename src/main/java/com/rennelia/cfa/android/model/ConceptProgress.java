/*
 * Holds, for Gson, the id of the active atom and a list of atoms under the keys active_atom_id and
 * atoms, with plain getters and setters.
 */
package com.rennelia.cfa.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConceptProgress {

	@SerializedName("active_atom_id")
	@Expose
	String activeAtomId;

	@SerializedName("atoms")
	@Expose
	List<Atom> atoms;

	public void setActiveAtomId(String activeAtomId) {
		this.activeAtomId = activeAtomId;
	}

	public void setAtoms(List<Atom> atoms) {
		this.atoms = atoms;
	}

	public String getActiveAtomId() {
		return activeAtomId;
	}

	public List<Atom> getAtoms() {
		return atoms;
	}

}
