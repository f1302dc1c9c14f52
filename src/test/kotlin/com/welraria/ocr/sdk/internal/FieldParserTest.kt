/*
 * Checks, without Android, how FieldParser turns OCR lines into card fields, how it types a
 * document and how it scores each field. Dates are written relative to the current year so that
 * the birth, issue and expiry tests keep classifying the same way as time passes.
 */
package com.welraria.ocr.sdk.internal

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class FieldParserTest {
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    /**
     * Lines get topY 0, 10, 20 and so on, so argument order is top-to-bottom order.
     */
    private fun lines(vararg text: String) = text.mapIndexed { i, t -> OcrTextLine(t, topY = i * 10) }

    @Test
    fun readsTheRectoNamesSexAndIdAndSortsTheDatesByYear() {
        // OKUVDA is expected back as OKUNDA, commas in a date become slashes, and the spaces in
        // 123 456 789 are dropped. AB12345678 is not taken as NUMERO_ID, and only M is kept
        // although F also appears.
        val fields = FieldParser.parseRectoFields(lines("REPUBLIQUE DU CAMEROUN", "AB12345678", "123 456 789",
            "NOM / SURNAME", "NGONO OKUVDA", "PRENOMS / GIVEN NAMES", "M", "Marie Claire", "F",
            "15.03.${year + 8}", "12,05, 1990", "13.03.${year - 2}"))
        // Dates are assigned by year: the year+8 date becomes expiry, 1990 birth, and year-2
        // issue.
        assertEquals(mapOf("NOM" to "NGONO OKUNDA", "PRENOM" to "MARIE CLAIRE", "SEXE" to "M",
            "NUMERO_ID" to "123456789", "DATE_NAISSANCE" to "12/05/1990",
            "DATE_EXPIRATION" to "15/03/${year + 8}", "DATE_DELIVRANCE" to "13/03/${year - 2}"), fields)
    }

    @Test
    fun fallsBackToTheLabelsAndToTheExtremeDates() {
        // An inline value after a colon is used with its digits dropped. A label followed by
        // another label gives no value.
        val fields = FieldParser.parseRectoFields(lines("NOM / SURNAME: Ngono 12", "GIVEN NAMES",
            "DATE DE NAISSANCE", "01.01.${year - 12}", "01.01.${year - 11}"))
        assertEquals("NGONO", fields["NOM"])
        assertFalse(fields.containsKey("PRENOM"))
        // Neither year is old enough for a birth, recent enough for an issue or in the future.
        assertEquals("01/01/${year - 12}", fields["DATE_NAISSANCE"])
        assertEquals("01/01/${year - 11}", fields["DATE_EXPIRATION"])
        assertFalse(fields.containsKey("DATE_DELIVRANCE"))
    }

    @Test
    fun readsTheVersoFields() {
        // MÉDECIN loses its accent, 13,03 201 is completed to 2012, 1,75 becomes 1.75, and the O
        // in 1O3 is read as zero.
        val fields = FieldParser.parseVersoFields(lines("NOM DU PERE", "Ekane Paul", "MOTHER'S NAME: Ngo Biyong",
            "LIEU DE NAISSANCE", "Mfou", "PROFESSION", "MÉDECIN", "13,03 201", "TAILLE 1,75 m", "AA 1O3 456"))
        assertEquals(mapOf("NOM_PERE" to "EKANE PAUL", "NOM_MERE" to "NGO BIYONG", "LIEU_NAISSANCE" to "MFOU",
            "PROFESSION" to "MEDECIN", "DATE_DELIVRANCE" to "13/03/2012", "TAILLE" to "1.75 m",
            "NUMERO_CARTE" to "AA103456"), fields)
        // Here an accent is added, YAOUNDE becoming YAOUNDÉ.
        assertEquals("YAOUNDÉ", FieldParser.parseVersoFields(lines("NEE A YAOUNDE"))["LIEU_NAISSANCE"])
    }

    @Test
    fun skipsHeadersOtherLanguageLabelsDateLinesAndLoneLetters() {
        // The English header is skipped, the unlabelled name line becomes NOM, and a lone date
        // counts as the birth date.
        assertEquals(mapOf("NOM" to "NOMO ELIKAN", "DATE_NAISSANCE" to "12/05/1990", "NUMERO_ID" to "123456789"),
            FieldParser.parseRectoFields(lines("NATIONAL IDENTITY CARD", "12.05.1990", "123 456 789", "NOMO ELIKAN")))
        // The lone M and the label lines give no value. ENSEIGNANT, though unlabelled, is taken as
        // the profession, and É is kept in the father's name.
        assertEquals(mapOf("LIEU_NAISSANCE" to "MFOU", "PROFESSION" to "ENSEIGNANT", "NOM_PERE" to "ÉRIC ONDOA",
            "NOM_MERE" to "NGO BIYONG"), FieldParser.parseVersoFields(lines("M", "LIEU DE NAISSANCE", "Mfou",
            "ENSEIGNANT", "NOM DU PÈRE : Éric Ondoa", "NOM DE LA MÈRE / MOTHER'S NAME", "Ngo Biyong")))
    }

    @Test
    fun typesTheDocumentAndScoresEachField() {
        assertEquals("CMR_PASSPORT_BIO", FieldParser.detectDocumentType(listOf("PASSEPORT", "P<XYZ")))
        assertEquals("CMR_PASSPORT_BIO", FieldParser.detectDocumentType(listOf("PASSPORT", "CAMEROUN")))
        // CARTE NATIONALE outweighs a PASSPORT line on the same document.
        assertEquals("CMR_CNI_POLY_2016", FieldParser.detectDocumentType(listOf("CARTE NATIONALE", "PASSPORT")))
        val scores = listOf("NOM" to "NGONO", "NOM" to "Ngono", "DATE_NAISSANCE" to "1/2/1990", "SEXE" to "F",
            "SEXE" to "X", "NUMERO_CARTE" to "AA123456", "NUMERO_CARTE" to "123456", "TAILLE" to "1.75 m")
            .map { (k, v) -> FieldParser.computeFieldConfidence(k, v) }
        // Upper-case names score higher than mixed case, a single-digit date scores 0.50, an F
        // scores higher than an X, and two letters plus six digits score higher than digits alone.
        // The doubles are compared exactly.
        assertEquals(listOf(0.92, 0.60, 0.50, 0.99, 0.40, 0.95, 0.70, 0.80), scores)
    }
}
