/*
 * Tests CniFieldParser alone on hand-built OcrTextLine lists, with no Android runtime. The tests
 * cover recto and verso field extraction, merging of two field maps and document type detection.
 */
package com.welraria.ocr.demo.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CniFieldParserTest {
    private fun lines(vararg text: String) = text.map { OcrTextLine(it) }

    @Test
    fun readsTheRectoInLineOrder() {
        // Unlabelled lines are read in order. "EBOVDA" becomes "EBONDA", and the leading D of
        // "DPATRICE" is dropped. The first date becomes the birth date and the second the expiry,
        // whatever their years, and the third is ignored. "5.03.1990" is padded to "05/03/1990".
        // The eight-digit line is skipped, and "123 456 789" loses its spaces.
        val fields = CniFieldParser.parseRectoFields(lines("EBOVDA NKOLO", "DPATRICE JEAN", "01.02.2030",
            "5.03.1990", "07.07.2000", "F", "12345678", "123 456 789"))
        assertEquals(mapOf("NOM" to "EBONDA NKOLO", "PRENOM" to "PATRICE JEAN", "DATE_NAISSANCE" to "01/02/2030",
            "DATE_EXPIRATION" to "05/03/1990", "SEXE" to "F", "NUMERO_ID" to "123456789"), fields)
        // An English label names the next line. After "GIVEN NAMES:" the rest of the line is used,
        // upper-cased and without the trailing digit.
        assertEquals(mapOf("NOM" to "NGONO", "PRENOM" to "ANNE"),
            CniFieldParser.parseRectoFields(lines("SURNAME", "Ngono", "GIVEN NAMES: Anne 2")))
    }

    @Test
    fun readsTheVerso() {
        // "13,03 201" is expected as "13/03/2012". In "AA 12O 456" the letter O becomes 0 and the
        // spaces are removed, and "1.72m" gains a space.
        val fields = CniFieldParser.parseVersoFields(lines("GERARD ATANGA", "FATHER", "MOTHER", "Martine Ndo",
            "PLACE OF BIRTH", "Mfou", "AGRICULTEUR", "1.72m", "13,03 201", "AA 12O 456"))
        assertEquals(mapOf("NOM_PERE" to "GERARD ATANGA", "NOM_MERE" to "MARTINE NDO", "LIEU_NAISSANCE" to "MFOU",
            "PROFESSION" to "AGRICULTEUR", "TAILLE" to "1.72 m", "DATE_DELIVRANCE" to "13/03/2012",
            "NUMERO_CARTE" to "AA120456"), fields)
    }

    @Test
    fun skipsHeadersOtherLanguageLabelsAndLoneLettersAndKeepsAccents() {
        assertEquals(mapOf("NOM" to "NOMO ELIKAN", "PRENOM" to "HÉLÈNE"), CniFieldParser.parseRectoFields(
            lines("NATIONAL IDENTITY CARD", "NOMO ELIKAN", "PRÉNOMS / GIVEN NAMES", "Hélène")))
        assertEquals(mapOf("LIEU_NAISSANCE" to "MFOU", "PROFESSION" to "ENSEIGNANT", "NOM_PERE" to "ÉRIC ONDOA"),
            CniFieldParser.parseVersoFields(lines("M", "PLACE OF BIRTH", "Mfou", "ENSEIGNANT",
                "NOM DU PÈRE / FATHER'S NAME", "Éric Ondoa")))
    }

    @Test
    fun mergesByLengthAndTypesTheDocument() {
        // The longer value wins. "YAOUNDE" and "YAOUNDÉ" have the same length, so the first map's
        // value stays, and keys found only in the second map are added.
        assertEquals(mapOf("A" to "YAOUNDE", "B" to "LONGER", "C" to "new"),
            CniFieldParser.mergeFields(mapOf("A" to "YAOUNDE", "B" to "LONG"), mapOf("A" to "YAOUNDÉ", "B" to "LONGER", "C" to "new")))
        assertEquals("CMR_PASSPORT_BIO", CniFieldParser.detectDocumentType(listOf("PASSPORT")))
        assertEquals("CMR_PASSPORT_BIO", CniFieldParser.detectDocumentType(listOf("PASSPORT CMR")))
    }
}
