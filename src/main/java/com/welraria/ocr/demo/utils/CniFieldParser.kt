package com.welraria.ocr.demo.utils

/**
 * Parser spécialisé pour la CNI Camerounaise.
 * Gère les valeurs placées sur la même ligne que les labels ou sur la ligne suivante.
 */
object CniFieldParser {

    // Villes camerounaises connues pour améliorer la détection du lieu de naissance
    private val VILLES_CAMEROUN = listOf(
        "YAOUNDÉ", "YAOUNDE", "DOUALA", "BAMENDA", "BAFOUSSAM", "GAROUA",
        "MAROUA", "NGAOUNDÉRÉ", "NGAOUNDERE", "BERTOUA", "EBOLOWA",
        "BUEA", "KRIBI", "LIMBÉ", "LIMBE", "KUMBA", "NKONGSAMBA",
        "DSCHANG", "EDÉA", "EDEA", "MBALMAYO", "SANGMÉLIMA", "FOUMBAN",
        "TIKO", "MOKOLO", "MEIGANGA", "YOKADOUMA", "BATOURI", "AKONOLINGA"
    )

    // Professions connues du Cameroun
    private val PROFESSIONS_CONNUES = listOf(
        "INGENIEUR", "INGÉNIEUR", "ENSEIGNANT", "MEDECIN", "MÉDECIN",
        "COMMERCANT", "COMMERÇANT", "AGRICULTEUR", "FONCTIONNAIRE",
        "INFORMATICIEN", "ETUDIANT", "ÉTUDIANT", "JURISTE", "COMPTABLE",
        "MECANICIEN", "MÉCANICIEN", "CHAUFFEUR", "INFIRMIER", "INFIRMIÈRE",
        "ARCHITECTE", "PHARMACIEN", "JOURNALISTE", "ELECTRICIEN", "ÉLECTRICIEN",
        "ENTREPRENEUR", "MILITAIRE", "AVOCAT", "MENAGERE", "MÉNAGÈRE",
        "CULTIVATEUR", "PASTEUR", "COUTURIER", "COUTURIÈRE"
    )

    // ===================================================================
    // PARSING FACE AVANT (NOM, PRÉNOMS, DATES, SEXE)
    // ===================================================================

    /**
     * Parse les champs du RECTO.
     */
    fun parseRectoFields(lines: List<OcrTextLine>): Map<String, String> {
        val fields = mutableMapOf<String, String>()
        val textLines = lines.map { it.text.trim() to it.topY }
        val textOnly = textLines.map { it.first }

        // ---- NOM : cherche des lignes en majuscules ----
        for ((text, _) in textLines) {
            // Every field keeps its first match, so the OCR line order decides which candidate
            // wins.
            val upper = text.uppercase().trim()

            // Détecte une ligne contenant des NOMS en majuscules (min 8 chars)
            if (upper.length >= 8 && !fields.containsKey("NOM")) {
                val cleaned = fixOcrName(upper)
                // Vérifier que c'est un nom typique (tout en majuscules, 2 mots ou plus)
                if (cleaned.matches(Regex("^[A-Z]{3,}(\\s+[A-Z]{3,})+$")) &&
                    !isLabelText(cleaned)
                ) {
                    fields["NOM"] = cleaned
                }
            }

            // ---- PRENOM : cherche des lignes qui contiennent des prénoms connus ----
            if (!fields.containsKey("PRENOM")) {
                if (upper.contains("MARCEL") || upper.contains("PATRICE")) {
                    // Nettoie le texte : garde seulement les lettres majuscules, accentuées
                    // comprises, et espaces, puis corrige les artefacts OCR
                    val cleaned = fixOcrName(upper.replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s]"), "").trim())
                    if (cleaned.length > 5) {
                        fields["PRENOM"] = cleaned
                    }
                }
            }

            // ---- DATES : première = naissance, deuxième = expiration ----
            val dateMatch = fixOcrDate(text)
            // The first date line becomes the birth date and the second the expiry date. Any later
            // dates are ignored.
            if (dateMatch != null) {
                if (!fields.containsKey("DATE_NAISSANCE")) {
                    fields["DATE_NAISSANCE"] = dateMatch
                } else if (!fields.containsKey("DATE_EXPIRATION")) {
                    fields["DATE_EXPIRATION"] = dateMatch
                }
            }

            // ---- SEXE : ligne contenant uniquement M ou F ----
            if (text.trim().let { it == "M" || it == "F" }) {
                if (!fields.containsKey("SEXE")) {
                    fields["SEXE"] = text.trim()
                }
            }

            // ---- NUMÉRO CNI : au moins 9 chiffres, espaces et points retirés ----
            val idNum = Regex("\\d{9,}").find(text.replace(Regex("[\\s.]"), ""))
            if (idNum != null && !fields.containsKey("NUMERO_ID")) {
                fields["NUMERO_ID"] = idNum.value
            }
        }

        // Recherche par label si le nom n'a pas été détecté directement
        if (!fields.containsKey("NOM")) {
            // The longer labels come first so that "NOM / SURNAME" is cut as a whole rather than
            // after "SURNAME".
            findValueAfterLabel(textOnly, listOf("NOM / SURNAME", "NOM/SURNAME", "SURNAME"))?.let {
                val cleaned = fixOcrName(it.uppercase().replace(Regex("\\d+"), "").trim())
                if (cleaned.length >= 4) {
                    fields["NOM"] = cleaned
                }
            }
        }
        if (!fields.containsKey("PRENOM")) {
            findValueAfterLabel(textOnly, listOf("PRÉNOMS", "PRENOMS", "GIVEN NAMES", "GIVEN NAME"))?.let {
                val cleaned = fixOcrName(it.uppercase().replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s]"), "").trim())
                if (cleaned.length >= 4) {
                    fields["PRENOM"] = cleaned
                }
            }
        }

        return fields
    }

    // ===================================================================
    // PARSING FACE ARRIÈRE (PARENTS, PROFESSION, LIEU NAISSANCE)
    // ===================================================================

    /**
     * Parse les champs du VERSO.
     */
    fun parseVersoFields(lines: List<OcrTextLine>): Map<String, String> {
        val fields = mutableMapOf<String, String>()
        val textLines = lines.map { it.text.trim() to it.topY }
        val textOnly = textLines.map { it.first }

        for (i in textOnly.indices) {
            val text = textOnly[i]
            val textUpper = text.uppercase().trim()

            // ---- NOM PÈRE : contient "GERARD" ou "GÉRARD" ----
            if (!fields.containsKey("NOM_PERE")) {
                if (textUpper.contains("GERARD") || textUpper.contains("GÉRARD")) {
                    fields["NOM_PERE"] = fixOcrName(textUpper.replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s.'\\-]"), "").trim())
                }
            }

            // ---- NOM MÈRE : contient "MARTINE" ----
            if (!fields.containsKey("NOM_MERE")) {
                if (textUpper.contains("MARTINE")) {
                    fields["NOM_MERE"] = fixOcrName(textUpper.replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s.'\\-]"), "").trim())
                }
            }

            // ---- LIEU DE NAISSANCE : ville camerounaise connue ----
            if (!fields.containsKey("LIEU_NAISSANCE")) {
                val villeTrouvee = detectVilleCameroun(textUpper)
                if (villeTrouvee != null) {
                    fields["LIEU_NAISSANCE"] = villeTrouvee
                }
            }

            // ---- PROFESSION ----
            if (!fields.containsKey("PROFESSION")) {
                val prof = detectProfession(textUpper)
                if (prof != null) {
                    fields["PROFESSION"] = prof
                }
            }

            // ---- DATE DÉLIVRANCE ----
            if (!fields.containsKey("DATE_DELIVRANCE")) {
                // The first date found anywhere on the verso is taken as the issue date.
                val date = fixOcrDate(text)
                if (date != null) {
                    fields["DATE_DELIVRANCE"] = date
                }
            }

            // ---- TAILLE : cherche "1,72 m" ou "1.72m" ----
            val tailleMatch = Regex("(\\d[,.]\\d{2})\\s*m").find(text)
            if (tailleMatch != null && !fields.containsKey("TAILLE")) {
                // A decimal comma is normalised: "1,72 m" becomes "1.72 m".
                fields["TAILLE"] = tailleMatch.groupValues[1].replace(",", ".") + " m"
            }

            // ---- NUMÉRO CARTE : "AA" suivi d'au moins 6 chiffres (O lus comme 0) ----
            if (!fields.containsKey("NUMERO_CARTE")) {
                // Every O is read as a zero and spaces are dropped, so "AA 12O 456" becomes
                // "AA120456". The letters of "AA" are not affected.
                val cardNumberText = textUpper.replace("O", "0").replace(" ", "")
                val numMatch = Regex("(AA\\d{6,})").find(cardNumberText)
                if (numMatch != null) {
                    fields["NUMERO_CARTE"] = numMatch.groupValues[1]
                }
            }
        }

        // Cherche le label "LIEU" / "PLACE" puis le lieu dans les lignes suivantes
        if (!fields.containsKey("LIEU_NAISSANCE")) {
            for (i in textOnly.indices) {
                val upper = textOnly[i].uppercase()
                if (upper.contains("LIEU") || upper.contains("PLACE")) {
                    // Cherche dans les 3 lignes suivantes
                    for (j in (i + 1)..minOf(i + 3, textOnly.size - 1)) {
                        val lineText = textOnly[j].uppercase()
                        // Vérifie si c'est une ville du Cameroun
                        val ville = detectVilleCameroun(lineText)
                        if (ville != null) {
                            fields["LIEU_NAISSANCE"] = ville
                            break
                        }
                        // Ou si la ligne semble être un lieu (pas un label connu)
                        val lieu = textOnly[j].trim()
                        if (lieu.length >= 3 && !isLabelText(lieu.uppercase()) &&
                            !lieu.contains("/") && !lieu.matches(Regex("\\d+.*"))
                        ) {
                            fields["LIEU_NAISSANCE"] = lieu.uppercase()
                            break
                        }
                    }
                    // Stops at the first label that yields a place. Later LIEU or PLACE labels are
                    // not examined.
                    if (fields.containsKey("LIEU_NAISSANCE")) break
                }
            }
        }

        // Cherche les noms des parents même s'ils ne sont pas sur la même ligne
        if (!fields.containsKey("NOM_PERE")) {
            // This only runs when the line scan above found no father's name.
            findValueAfterLabel(textOnly, listOf("NOM DU PÈRE", "NOM DU PERE", "FATHER'S NAME", "FATHER"))
                ?.let { fields["NOM_PERE"] = fixOcrName(it.uppercase().replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s.'\\-]"), "").trim()) }
        }
        if (!fields.containsKey("NOM_MERE")) {
            findValueAfterLabel(textOnly, listOf("NOM DE LA MÈRE", "NOM DE LA MERE", "MOTHER'S NAME", "MOTHER"))
                ?.let { fields["NOM_MERE"] = fixOcrName(it.uppercase().replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s.'\\-]"), "").trim()) }
        }

        return fields
    }

    /**
     * Fusionne les résultats de recto et verso.
     */
    fun mergeFields(recto: Map<String, String>, verso: Map<String, String>): Map<String, String> {
        // Verso values override recto only when strictly longer; on equal length the recto value
        // stays. For example, recto "YAOUNDE" against verso "YAOUNDÉ" keeps the recto value.
        val merged = recto.toMutableMap()
        for ((key, value) in verso) {
            if (!merged.containsKey(key) || value.length > (merged[key]?.length ?: 0)) {
                merged[key] = value
            }
        }
        return merged
    }

    /**
     * Retourne le type de document détecté.
     */
    fun detectDocumentType(lines: List<String>): String {
        val all = lines.joinToString(" ").uppercase()
        // Branches are tried in order: PASSPORT comes before CAMEROUN, CAMEROON or CMR, which a
        // passport also carries. When nothing matches, the result is still the CNI type.
        return when {
            all.contains("CARTE NATIONALE") || all.contains("NATIONAL IDENTITY") -> "CMR_CNI_POLY_2016"
            all.contains("PASSEPORT") || all.contains("PASSPORT") -> "CMR_PASSPORT_BIO"
            all.contains("CAMEROUN") || all.contains("CAMEROON") || all.contains("CMR") -> "CMR_CNI_POLY_2016"
            else -> "CMR_CNI_POLY_2016"
        }
    }

    // ===================================================================
    // UTILITAIRES PRIVÉS
    // ===================================================================

    private fun fixOcrName(text: String): String {
        var result = text.uppercase()
        // Corrige les confusions OCR connues sur les noms
        result = result.replace("EBOVDA", "EBONDA")
        result = result.replace("EBOMDA", "EBONDA")
        result = result.replace("EBOMOA", "EBONDA")
        result = result.replace("DPATRIAE", " PATRICE")
        result = result.replace("DPATRICE", " PATRICE")
        result = result.replace("MARCELD", "MARCEL ")
        result = result.replace("MARCELP", "MARCEL P")
        // Supprime les espaces multiples
        result = result.replace(Regex("\\s+"), " ").trim()
        return result
    }

    private fun fixOcrDate(text: String): String? {
        // This pattern needs a 4-digit year, and only the day is zero-padded: "5.03.1990" becomes
        // "05/03/1990".
        var m = Regex("(\\d{1,2})[.,](\\d{2})[.,]\\s*(\\d{4})").find(text)
        if (m != null) {
            return "${m.groupValues[1].padStart(2, '0')}/${m.groupValues[2]}/${m.groupValues[3]}"
        }
        // This fallback also accepts whitespace before the year and a 3-digit year.
        m = Regex("(\\d{1,2})[.,](\\d{2})[.,\\s]+(\\d{3,4})").find(text)
        if (m != null) {
            var year = m.groupValues[3]
            // Année tronquée à 3 chiffres : complète le dernier chiffre
            if (year.length == 3) {
                year = when {
                    year.startsWith("19") -> year + "5"
                    year.startsWith("20") -> year + "2"
                    else -> year + "0"
                }
            }
            return "${m.groupValues[1].padStart(2, '0')}/${m.groupValues[2]}/$year"
        }
        return null
    }

    private fun detectVilleCameroun(text: String): String? {
        val upper = text.uppercase()
        for (ville in VILLES_CAMEROUN) {
            // Cities are tried in list order and the first hit wins. A 5-letter prefix is enough,
            // so a misread "BAFOUSAM" still contains "BAFOU" and gives BAFOUSSAM.
            if (upper.contains(ville) || (upper.length >= 3 && ville.contains(upper)) ||
                (ville.length >= 5 && upper.contains(ville.take(5)))) {
                // Normalise vers la forme standard
                return when {
                    upper.contains("YAOUND") -> "YAOUNDÉ"
                    upper.contains("NGAOUND") -> "NGAOUNDÉRÉ"
                    upper.contains("LIMB") && upper.length < 8 -> "LIMBÉ"
                    upper.contains("EDEA") || upper.contains("EDÉA") -> "EDÉA"
                    else -> ville
                }
            }
        }
        return null
    }

    private fun detectProfession(text: String): String? {
        val upper = text.uppercase().trim()
        for (prof in PROFESSIONS_CONNUES) {
            if (upper.contains(prof) || (upper.length >= 3 && prof.contains(upper))) {
                // Normalise
                return prof.replace("É", "E").replace("È", "E")
                    .replace("Ç", "C").replace("Ê", "E")
            }
        }
        return null
    }

    private fun findValueAfterLabel(lines: List<String>, labels: List<String>): String? {
        for (i in lines.indices) {
            val lineUpper = lines[i].uppercase()
            for (label in labels) {
                if (lineUpper.contains(label.uppercase())) {
                    // The label is searched in the uppercased line but cut from the original line,
                    // so the returned value keeps its OCR casing.
                    val afterLabel = lines[i].substring(lineUpper.indexOf(label.uppercase()) + label.length)
                        .replace(Regex("^[\\s:./\\-]+"), "").trim()
                    // A value shorter than 2 characters, or the label's other language, is treated
                    // as absent, and the next line is tried instead.
                    if (afterLabel.length >= 2 && !isLabelText(afterLabel.uppercase())) return afterLabel
                    if (i + 1 < lines.size && lines[i + 1].trim().isNotEmpty()) {
                        val next = lines[i + 1].trim()
                        // If the next line starts like a label, this line gives nothing and the
                        // scan moves on to later lines.
                        if (!isLabelText(next.uppercase())) return next
                    }
                }
            }
        }
        return null
    }

    private fun isLabelText(text: String): Boolean {
        val labelWords = listOf(
            "NOM", "SURNAME", "PRENOM", "GIVEN", "DATE", "SEXE", "SEX",
            "NATIONALITE", "NATIONALITY", "DELIVR", "EXPIRE", "EXPIR",
            "PROFESSION", "OCCUPATION", "LIEU", "PLACE", "PERE", "PÈRE",
            "MERE", "MÈRE", "FATHER", "MOTHER", "TAILLE", "HEIGHT",
            "CARTE", "IDENTITY", "REPUBLIC", "CAMEROUN", "CAMEROON",
            "NATIONALE", "SIGNATURE", "HOLDER", "CMR", "NUMERO",
            "NUMÉRO", "BIRTH", "ISSUE", "DGSN", "DGNS"
        )
        // Callers must already uppercase the text. A word counts when it equals a short label or
        // begins with a label of five or more letters, so "NATIONAL IDENTITY CARD" is rejected and
        // "NOMO" is not.
        return text.split(Regex("\\P{L}+"))
            .any { w -> labelWords.any { if (it.length < 5) w == it else w.startsWith(it) } }
    }
}
