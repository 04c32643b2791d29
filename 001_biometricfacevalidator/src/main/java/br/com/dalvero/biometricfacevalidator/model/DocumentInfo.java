package br.com.dalvero.biometricfacevalidator.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Document data checked in LIVENESS_WITH_DOCUMENT mode: the CPF and the birth date.
 */
public class DocumentInfo {
    private final String cpf;
    private final Date birthDate;

    public DocumentInfo(String cpf, Date birthDate) {
        this.cpf = cpf;
        this.birthDate = birthDate;
    }

    public String getCpf() {
        return cpf;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    /**
     * Birth date as dd/MM/yyyy, the form BiometricValidationActivity parses back.
     */
    public String getFormattedBirthDate() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(birthDate);
    }

    /**
     * A CPF of 11 digits, with or without its dots and dash, and a birth date.
     */
    public boolean isValid() {
        return cpf != null && cpf.matches("\\d{3}\\.?\\d{3}\\.?\\d{3}-?\\d{2}") && birthDate != null;
    }
}
