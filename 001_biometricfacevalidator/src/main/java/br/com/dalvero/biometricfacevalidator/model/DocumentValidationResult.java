package br.com.dalvero.biometricfacevalidator.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the result of document validation data. This class can be populated
 * from a JSON string using GSON.
 *
 * Exemplo de JSON esperado:
 * {
 *   "isSuccess": true,
 *   "documento": "12345678901",
 *   "nome": "...",
 *   "dataNascimento": "12/12/1948",
 *   "biometriaFacial": {
 *     "vivacidade": "confiavel",
 *     "disponivel": true,
 *     "probabilidade": "alta",
 *     "similaridade": 0.93
 *   }
 * }
 */
public class DocumentValidationResult {

    /**
     * The document number (e.g., CPF) provided for validation.
     */
    @SerializedName("documento")
    private String documento;

    /**
     * The name associated with the document.
     */
    @SerializedName("nome")
    private String nome;

    /**
     * The date of birth from the document.
     */
    @SerializedName("dataNascimento")
    private String dataNascimento;

    /**
     * Facial biometric data related to the document validation.
     */
    @SerializedName("biometriaFacial")
    private BiometriaFacial biometriaFacial;

    /**
     * Primitive boolean, so Gson leaves it false when the "isSuccess" key is missing. The
     * accessors are isSuccess() and setSuccess(), not names derived from the field.
     */
    @SerializedName("isSuccess")
    private boolean isSuccess;

    /**
     * No-argument constructor for Gson. On a parsed object, any key missing from the JSON keeps
     * the Java default, so biometriaFacial can be null.
     */
    public DocumentValidationResult() {
    }

    /**
     * Constructor to create an instance of DocumentValidationResult.
     *
     * @param nome The name associated with the document.
     * @param documento The document number.
     * @param dataNascimento The date of birth from the document.
     * @param vivacidade The facial liveness validation result.
     * @param similaridade The facial similarity score.
     * @param probabilidade The probability of a correct match.
     * @param disponivel Whether facial recognition is available.
     */
    public DocumentValidationResult(String nome, String documento,
                                    String dataNascimento, String vivacidade,
                                    float similaridade, String probabilidade,
                                    boolean disponivel) {
        // This constructor always attaches a new BiometriaFacial, so getBiometriaFacial() is
        // non-null here. isSuccess is not set and stays false.
        this.setNome(nome);
        this.setDocumento(documento);
        this.setDataNascimento(dataNascimento);
        BiometriaFacial biometria = new BiometriaFacial();
        biometria.setVivacidade(vivacidade);
        biometria.setSimilaridade(similaridade);
        biometria.setProbabilidade(probabilidade);
        biometria.setDisponivel(disponivel);
        this.setBiometriaFacial(biometria);
    }


    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDataNascimento() {
        return dataNascimento;
    }

    public void setDataNascimento(String dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    /**
     * May be null on a parsed instance whose JSON has no "biometriaFacial" object.
     */
    public BiometriaFacial getBiometriaFacial() {
        return biometriaFacial;
    }

    public void setBiometriaFacial(BiometriaFacial biometriaFacial) {
        this.biometriaFacial = biometriaFacial;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    /**
     * Nested class representing facial biometric data.
     */
    public static class BiometriaFacial {

        /**
         * Facial liveness validation result.
         */
        @SerializedName("vivacidade")
        private String vivacidade;

        /**
         * Indicates whether facial recognition is enabled.
         */
        @SerializedName("disponivel")
        private boolean disponivel;

        /**
         * Probability of a correct match.
         */
        @SerializedName("probabilidade")
        private String probabilidade;

        /**
         * Facial similarity score between two photos.
         */
        @SerializedName("similaridade")
        private float similaridade;

        public String getVivacidade() {
            return vivacidade;
        }

        public void setVivacidade(String vivacidade) {
            this.vivacidade = vivacidade;
        }

        /**
         * False when "disponivel" is absent from the JSON.
         */
        public boolean isDisponivel() {
            return disponivel;
        }

        public void setDisponivel(boolean disponivel) {
            this.disponivel = disponivel;
        }

        public String getProbabilidade() {
            return probabilidade;
        }

        public void setProbabilidade(String probabilidade) {
            this.probabilidade = probabilidade;
        }

        /**
         * Zero when "similaridade" is absent. The JSON example carries values such as 0.93.
         */
        public float getSimilaridade() {
            return similaridade;
        }

        public void setSimilaridade(float similaridade) {
            this.similaridade = similaridade;
        }
    }

    /**
     * Creates a DocumentValidationResult object from a JSON string using GSON.
     *
     * @param json The JSON string.
     * @return A DocumentValidationResult object populated with the parsed data.
     */
    public static DocumentValidationResult fromJson(String json) {
        // A null input yields null and malformed JSON throws JsonSyntaxException, so callers must
        // handle both before reading fields.
        Gson gson = new Gson();
        return gson.fromJson(json, DocumentValidationResult.class);
    }

}
