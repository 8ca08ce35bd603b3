/*
 * Keeps one radio entry's nom, lien and image together with two mutable boolean flags, enEcoute
 * and loading.
 */
package com.raldebex.city.models;

import android.graphics.drawable.Drawable;

public class Radio {

	private String nom;
	private String lien;
	private Drawable image;
	private boolean enEcoute;
	private boolean loading;
	
	/**
	 * Leaves every field at its default, so references are null and both flags are false.
	 */
	public Radio() {
	}
	
	public Radio(String nom, String lien, Drawable image) {
		this.nom = nom;
		this.lien = lien;
		this.image = image;
		// A new entry starts with both flags cleared, and callers change them afterwards through
		// the setters.
		enEcoute = false;
		loading = false;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getLien() {
		return lien;
	}

	public void setLien(String lien) {
		this.lien = lien;
	}

	public Drawable getImage() {
		return image;
	}

	public void setImage(Drawable image) {
		this.image = image;
	}

	public boolean isEnEcoute() {
		return enEcoute;
	}

	public void setEnEcoute(boolean enEcoute) {
		this.enEcoute = enEcoute;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

}
