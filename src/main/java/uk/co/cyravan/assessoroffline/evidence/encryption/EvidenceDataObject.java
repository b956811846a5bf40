/*
 * Plain mutable holder pairing one evidence record ID with its source file, destination file, IV
 * and salt strings.
 */
package uk.co.cyravan.assessoroffline.evidence.encryption;

import java.io.File;

public class EvidenceDataObject {

	public String ID;
	public File input;
	public File output;
	/**
	 * Null or empty marks the file as not yet encrypted.
	 */
	public String IniVector;
	public String SALT;

	public EvidenceDataObject(String ID,File input, File output, String IniVector, String SALT){

		this.ID = ID;
		this.input = input;
		this.output = output;
		this.IniVector = IniVector;
		this.SALT = SALT;
	}
}
