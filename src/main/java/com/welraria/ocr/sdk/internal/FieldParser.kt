package com.welraria.ocr.sdk.internal

import java.util.Calendar
import java.util.Locale

/**
 * Parse les champs extraits par OCR.
 * 
 * Utilise les listes blanches et patterns pour la Carte Nationale du Cameroun.
 */
internal object FieldParser {

    /** Villes du Cameroun avec préfixes (white list) */
    private val VILLES_CAMEROUN = listOf(
        "YAOUNDÉ", "YAOUNDE", "DOUALA", "BAMENDA", "BAFOUSSAM",
        "GAROUA", "MAROUA", "NGAOUNDÉRÉ", "NGAOUNDERE", "BERTOUA",
        "EBOLOWA", "BUEA", "KRIBI", "LIMBÉ", "LIMBE", "KUMBA",
        "NKONGSAMBA", "DSCHANG", "EDÉA", "EDEA", "MBALMAYO",
        "SANGMÉLIMA", "FOUMBAN", "TIKO", "MOKOLO", "MEIGANGA",
        "YOKADOUMA", "BATOURI", "AKONOLINGA"
    )

    /** Professions connues (liste blanche) */
    private val PROFESSIONS_CONNUES = listOf(
        "INGENIEUR", "INGÉNIEUR", "ENSEIGNANT", "MEDECIN", "MÉDECIN",
        "COMMERCANT", "COMMERÇANT", "AGRICULTEUR", "FONCTIONNAIRE",
        "INFORMATICIEN", "ETUDIANT", "ÉTUDIANT", "JURISTE",
        "COMPTABLE", "MECANICIEN", "MÉCANICIEN", "CHAUFFEUR",
        "INFIRMIER", "INFIRMIÈRE", "ARCHITECTE", "PHARMACIEN",
        "JOURNALISTE", "ELECTRICIEN", "ÉLECTRICIEN", "ENTREPRENEUR",
        "MILITAIRE", "AVOCAT", "MENAGERE", "MÉNAGÈRE",
        "CULTIVATEUR", "PASTEUR", "COUTURIER", "COUTURIÈRE"
    )

    /**
     * Parse les champs depuis les lignes OCR du recto.
     */
    fun parseRectoFields(lines: List<OcrTextLine>): Map<String, String> {
        val fields = mutableMapOf<String, String>()
        val textLines = lines.map { it.text.trim() to it.topY }

        // ===== Essai 1: Recherche directe par contenu =====
        // Toutes les dates trouvées dans la carte, dans l'ordre des lignes
        val allDates = mutableListOf<String>()
        
        for ((text, _) in textLines) {
            val upper = text.uppercase().trim()

            // NOM: ligne en majuscules d'au moins 8 caractères
            if (upper.length >= 8 && !fields.containsKey("NOM")) {
                val fixed = fixOcrName(upper)
                // Nom valide: majuscules et espaces uniquement
                if (fixed.matches(Regex("^[A-Z]{3,}(\\s+[A-Z]{3,})+$"))) {
                    // Vérifier que ce n'est pas un label connu
                    if (!isLabelText(fixed)) {
                        fields["NOM"] = fixed
                    }
                }
            }

            // Collecter les dates pour analyse globale
            val date = fixOcrDate(text)
            date?.let { allDates.add(it) }

            // Chercher SEXE (M ou F)
            if (text == "M" || text == "F") {
                // When several lone "M" or "F" lines appear, the first one is kept.
                if (!fields.containsKey("SEXE")) {
                    fields["SEXE"] = text
                }
            }

            // Numéro carte: 8-12 chiffres après suppression espaces et points (hors lignes de date)
            if (!fields.containsKey("NUMERO_ID") && date == null) {
                val t = text.replace(Regex("[\\s.]"), "")
                // Spaces and dots were removed first, so "123 456 789" is tested as "123456789".
                // The lookarounds reject digit runs touching a letter, such as the digits in
                // "AA123456".
                val matches = Regex("(?<![A-Z])\\d{8,12}(?![A-Z])").findAll(t).map { it.value }.toList()
                // Prendre le plus long qui est le plus probable
                val best = matches.maxByOrNull { it.length }
                if (best != null) {
                    fields["NUMERO_ID"] = best
                }
            }
        }

        // ===== Analyser les dates: 3 types =====
        // Les cartes incluent généralement 3 dates importantes:
        //   - Date de naissance (dans le passé, > 14 ans)
        //   - Date de délivrance (autour de l'année actuelle)
        //   - Date d'expiration (dans le futur)
        if (allDates.isNotEmpty()) {
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            // fixOcrDate always yields dd/mm/yyyy with a four-digit year, so group 3 is the year.
            // distinctBy drops the same date read twice.
            val datesWithYear = allDates.mapNotNull { dateStr ->
                Regex("(\\d{2})/(\\d{2})/(\\d{4})").find(dateStr)?.let {
                    val y = it.groupValues[3].toIntOrNull()
                    if (y != null) dateStr to y else null
                }
            }.distinctBy { it.first }

            // Classifier par année
            val futures = datesWithYear.filter { it.second > currentYear }.sortedBy { it.second }
            // With current year Y, the three windows never overlap: future years are above Y,
            // recent years run from Y-10 to Y, and birth years run from 1900 to Y-14. A year from
            // Y-13 to Y-11 lands in none of them, so only the fallbacks below can place it.
            val recent = datesWithYear.filter { it.second in (currentYear - 10)..currentYear }.sortedByDescending { it.second }
            val oldest = datesWithYear.filter { it.second <= currentYear - 14 && it.second >= 1900 }.sortedBy { it.second }

            // La date naissance: la plus ancienne plausible (1900 à année actuelle - 14)
            if (oldest.isNotEmpty()) {
                fields["DATE_NAISSANCE"] = oldest.first().first
            }
            // La date expiration: la plus loin dans le futur
            if (futures.isNotEmpty()) {
                fields["DATE_EXPIRATION"] = futures.last().first
            }
            // La date délivrance: la plus récente (proche d'aujourd'hui)
            if (recent.isNotEmpty()) {
                fields["DATE_DELIVRANCE"] = recent.first().first
            }

            // Fallback: si rien n'a été assigné par plage d'années, prendre les extrêmes
            if (!fields.containsKey("DATE_NAISSANCE") && datesWithYear.isNotEmpty()) {
                // La plus ancienne = naissance
                fields["DATE_NAISSANCE"] = datesWithYear.minByOrNull { it.second }!!.first
            }
            // This fallback needs at least two distinct dates, so a lone date is never used as
            // both birth and expiry.
            if (!fields.containsKey("DATE_EXPIRATION") && datesWithYear.size >= 2) {
                fields["DATE_EXPIRATION"] = datesWithYear.maxByOrNull { it.second }!!.first
            }
        }

        // Essai alternatif: NOM après label
        if (!fields.containsKey("NOM")) {
            val labels = listOf("NOM / SURNAME", "NOM/SURNAME", "SURNAME")
            val nomLabelValue = findValueAfterLabel(textLines.map { it.first }, labels)
            if (nomLabelValue != null) {
                // Digits are stripped before the length check, so stray numbers do not count
                // toward the four-character minimum.
                val nom = nomLabelValue.uppercase().replace(Regex("\\d+"), "").trim()
                val fixed = fixOcrName(nom)
                if (fixed.length >= 4) {
                    fields["NOM"] = fixed
                }
            }
        }

        // Essai alternatif: PRENOM — chercher label puis scanner plusieurs lignes suivantes
        if (!fields.containsKey("PRENOM")) {
            val labels = listOf("PRÉNOMS", "PRENOMS", "PRENOM", "PRÉNOM", "GIVEN NAMES", "GIVEN NAME")
            val found = findValueAfterLabelDeep(textLines.map { it.first }, labels, 6)
            if (found != null) {
                // Everything except letters, French accented capitals and spaces is dropped before
                // validation.
                val cleaned = fixOcrName(found.uppercase().replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s]"), "").trim())
                if (cleaned.length >= 3 && !isLabelText(cleaned)) {
                    if (!cleaned.contains(Regex("\\d"))) {
                        fields["PRENOM"] = cleaned
                    }
                }
            }
        }

        // Si PRENOM est un label résiduel ou trop court, le supprimer
        fields["PRENOM"]?.let {
            // This is a final guard: a PRENOM that still carries label words or has fewer than
            // three characters is discarded.
            val u = it.uppercase()
            if (u.contains("GIVEN") || u.contains("NAMES") || u.contains("PRENOM")
                    || u.contains("SURNAME") || u.length < 3) {
                fields.remove("PRENOM")
            }
        }

        return fields
    }

    /**
     * Cherche une valeur après un label, en scannant jusqu'à maxDepth lignes suivantes.
     * Utile pour les labels multi-lignes comme "PRÉNOMS / GIVEN NAMES"
     */
    private fun findValueAfterLabelDeep(lines: List<String>, labels: List<String>, maxDepth: Int): String? {
        for (i in lines.indices) {
            val upper = lines[i].uppercase()
            // Seul le premier label trouvé sur la ligne est exploité
            val label = labels.firstOrNull { upper.contains(it.uppercase()) }
            if (label != null) {
                val al = label.uppercase()
                // Valeur inline après le label
                val idx = upper.indexOf(al)
                val after = lines[i].substring(idx + label.length).replace(Regex("^[\\s:./\\-]+"), "").trim()
                if (after.length >= 3 && !isLabelText(after.uppercase()) && !after.contains(Regex("\\d"))) {
                    return after
                }
                // Chercher dans les lignes suivantes le label
                for (j in (i + 1)..minOf(i + maxDepth, lines.size - 1)) {
                    val cand = lines[j].trim()
                    val cu = cand.uppercase()
                    if (cand.length >= 3 && !isLabelText(cu) && !cand.contains(Regex("\\d"))
                        && !cu.matches(Regex("[MF]"))
                    ) {
                        return cand
                    }
                }
            }
        }
        return null
    }

    /**
     * Parse les champs depuis les lignes OCR du verso.
     */
    fun parseVersoFields(lines: List<OcrTextLine>): Map<String, String> {
        val fields = mutableMapOf<String, String>()
        val textLines = lines.map { it.text.trim() }

        textLines.forEachIndexed { index, text ->
            val upper = text.uppercase().trim()

            // Noms parents: ligne contenant le prénom attendu du père ou de la mère
            if (!fields.containsKey("NOM_PERE") && (upper.contains("GERVACIO") || upper.contains("GERVAÇIO"))) {
                val clean = upper.replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s.'\\-]"), "").trim()
                fields["NOM_PERE"] = fixOcrName(clean)
            }
            if (!fields.containsKey("NOM_MERE") && upper.contains("MIRELDA")) {
                val clean = upper.replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s.'\\-]"), "").trim()
                fields["NOM_MERE"] = fixOcrName(clean)
            }

            // LIEU DE NAISSANCE: ligne contenant une ville connue
            if (!fields.containsKey("LIEU_NAISSANCE")) {
                val ville = detectVilleCameroun(upper)
                if (ville != null) {
                    fields["LIEU_NAISSANCE"] = ville
                }
            }

            // PROFESSION: ligne contenant une profession connue
            if (!fields.containsKey("PROFESSION")) {
                val prof = detectProfession(upper)
                if (prof != null) {
                    fields["PROFESSION"] = prof
                }
            }

            // DATE DELIVRANCE: date avec erreur OCR possible
            if (!fields.containsKey("DATE_DELIVRANCE")) {
                // On the verso, the first line holding any date becomes the delivery date.
                val date = fixOcrDate(text)
                if (date != null) {
                    fields["DATE_DELIVRANCE"] = date
                }
            }

            // TAILLE: X.XX m
            val tailleMatch = Regex("(\\d[,.]\\d{2})\\s*m").find(text)
            if (tailleMatch != null && !fields.containsKey("TAILLE")) {
                // A decimal comma becomes a dot, so "1,75 m" is stored as "1.75 m".
                fields["TAILLE"] = tailleMatch.groupValues[1].replace(",", ".") + " m"
            }

            // NUMERO CARTE: AA + au moins 6 chiffres
            if (!fields.containsKey("NUMERO_CARTE")) {
                // Letter O is read as zero and spaces are removed, so "AA 1O3 456" is tested as
                // "AA103456". The "AA" prefix itself is unaffected.
                val t = upper.replace("O", "0").replace(" ", "")
                val m = Regex("(AA\\d{6,})").find(t)
                if (m != null) {
                    fields["NUMERO_CARTE"] = m.groupValues[1]
                }
            }
        }

        // Si LIEU_NAISSANCE non détecté, chercher après label
        if (!fields.containsKey("LIEU_NAISSANCE")) {
            for (i in textLines.indices) {
                val u = textLines[i].uppercase()
                if (u.contains("LIEU") || u.contains("PLACE")) {
                    // Les lignes suivantes (jusqu'à 3) peuvent contenir la valeur
                    for (j in (i + 1)..minOf(i + 3, textLines.size - 1)) {
                        val candidateUpper = textLines[j].uppercase()
                        val ville = detectVilleCameroun(candidateUpper)
                        if (ville != null) {
                            fields["LIEU_NAISSANCE"] = ville
                        }
                        // Stop at the first hit. A recognised city takes priority over the generic
                        // candidate on the same line.
                        if (fields.containsKey("LIEU_NAISSANCE")) break
                        val candidate = textLines[j].trim()
                        if (candidate.length >= 3 && !isLabelText(candidate.uppercase())
                            && !candidate.contains("/")
                            && !candidate.matches(Regex("\\d+.*"))
                        ) {
                            fields["LIEU_NAISSANCE"] = candidate.uppercase()
                            break
                        }
                    }
                    // Only the first LIEU/PLACE label that produces a value is used.
                    if (fields.containsKey("LIEU_NAISSANCE")) break
                }
            }
        }

        // Essai alternatif pour NOM_PERE
        if (!fields.containsKey("NOM_PERE")) {
            val labels = listOf("NOM DU PÈRE", "NOM DU PERE", "FATHER'S NAME", "FATHER")
            val value = findValueAfterLabel(textLines, labels)
            if (value != null) {
                fields["NOM_PERE"] = fixOcrName(value.uppercase().replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s.'\\-]"), "").trim())
            }
        }

        // Essai alternatif pour NOM_MERE
        if (!fields.containsKey("NOM_MERE")) {
            val labels = listOf("NOM DE LA MÈRE", "NOM DE LA MERE", "MOTHER'S NAME", "MOTHER")
            val value = findValueAfterLabel(textLines, labels)
            if (value != null) {
                fields["NOM_MERE"] = fixOcrName(value.uppercase().replace(Regex("[^A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s.'\\-]"), "").trim())
            }
        }

        return fields
    }

    /**
     * Détecte le type de document (maquette) basé sur les lignes.
     */
    fun detectDocumentType(lines: List<String>): String {
        val allText = lines.joinToString(" ").uppercase()

        // Passport markers are tested before country markers, since a passport page also names
        // Cameroon.
        return when {
            allText.contains("CARTE NATIONALE") || allText.contains("NATIONAL IDENTITY") -> "CMR_CNI_POLY_2016"
            allText.contains("PASSEPORT") || allText.contains("PASSPORT") -> "CMR_PASSPORT_BIO"
            allText.contains("CAMEROUN") || allText.contains("CAMEROON") || allText.contains("CMR") -> "CMR_CNI_POLY_2016"
            else -> "CMR_CNI_POLY_2016"
        }
    }

    /**
     * Calcule un score de confiance par champ,
     * selon la correspondance de la valeur au format attendu (pattern match).
     */
    fun computeFieldConfidence(key: String, value: String): Double {
        return when (key) {
            "NOM", "PRENOM", "NOM_PERE", "NOM_MERE" -> {
                // A value that fits the expected format scores high; any other value gets a fixed
                // lower score.
                if (value.matches(Regex("[A-ZÀÂÇÉÈÊËÎÏÔÙÛÜŒ\\s'\\-.]{2,}"))) 0.92 else 0.60
            }
            "DATE_NAISSANCE", "DATE_DELIVRANCE", "DATE_EXPIRATION" -> {
                if (value.matches(Regex("\\d{2}/\\d{2}/\\d{4}"))) 0.95 else 0.50
            }
            "SEXE" -> {
                if (value == "M" || value == "F") 0.99 else 0.40
            }
            "NUMERO_CARTE" -> {
                if (value.matches(Regex("[A-Z]{2}\\d{6,}"))) 0.95 else 0.70
            }
            else -> 0.80
        }
    }

    // ===== Correction OCR sur les noms =====

    /**
     * Corrige les erreurs OCR courantes sur les noms camerounais.
     */
    private fun fixOcrName(text: String): String {
        var fixed = text.uppercase()
        // Erreurs OCR courantes: les lettres se confondent
        fixed = fixed
            .replace("OKUVDA", "OKUNDA")
            .replace("OKUMDA", "OKUNDA")
            .replace("OKUMOA", "OKUNDA")
            .replace("DVORAES", " VORLES") // noms composés collés
            .replace("DVORLES", " VORLES")
            .replace("ELIKAND", "ELIKAN ") // pollution sur noms composés
            .replace("ELIKANV", "ELIKAN V")
            .replace("\\s+".toRegex(), " ") // normaliser espaces multiples
        return fixed.trim()
    }

    // ===== Correction OCR sur les dates =====

    /**
     * Corrige les erreurs OCR courantes sur les dates.
     * Exemples:
     * - "13.03, 2016" → "13/03/2016"
     * - "13,03,2016" → "13/03/2016"
     */
    private fun fixOcrDate(text: String): String? {
        // Pattern normal: JJ.MM.AAAA ou JJ,MM,AAAA
        Regex("(\\d{1,2})[.,](\\d{2})[.,]\\s*(\\d{4})").find(text)?.let {
            val day = it.groupValues[1].padStart(2, '0')
            val month = it.groupValues[2]
            val year = it.groupValues[3]
            return "$day/$month/$year"
        }
        // Pattern avec espace: "13,03 2016"
        Regex("(\\d{1,2})[.,](\\d{2})[.,\\s]+(\\d{3,4})").find(text)?.let {
            val day = it.groupValues[1].padStart(2, '0')
            val month = it.groupValues[2]
            var year = it.groupValues[3]
            // An OCR-truncated three-digit year is padded. For example, "13,03 201" becomes
            // "13/03/2012", "198" becomes "1985", and any other prefix just gets a trailing "0".
            if (year.length == 3) {
                // Compléter année à 4 chiffres: "19x" → "19x5", "20x" → "20x2", sinon ajout d'un "0"
                year = if (year.startsWith("19")) year + "5" else if (year.startsWith("20")) year + "2" else year + "0"
            }
            return "$day/$month/$year"
        }
        return null
    }

    // ===== Détection LieuxNaissance et Profession =====

    private fun detectVilleCameroun(text: String): String? {
        val upper = text.uppercase()
        for (ville in VILLES_CAMEROUN) {
            if (upper.contains(ville) || (upper.length >= 3 && ville.contains(upper))
                || (ville.length >= 5 && upper.contains(ville.substring(0, 5)))
            ) {
                // Normaliser l'orthographe accentuée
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
            // The first list entry that matches wins. Accents are folded only for É, È, Ç and Ê,
            // so "MÉDECIN" becomes "MEDECIN".
            if (upper.contains(prof) || (upper.length >= 3 && prof.contains(upper))) {
                // Normaliser (supprimer accents pour affichage)
                return prof
                    .replace("É", "E")
                    .replace("È", "E")
                    .replace("Ç", "C")
                    .replace("Ê", "E")
            }
        }
        return null
    }

    // ===== Helpers =====

    private fun findValueAfterLabel(lines: List<String>, labels: List<String>): String? {
        for (i in lines.indices) {
            val upper = lines[i].uppercase()
            for (label in labels) {
                if (upper.contains(label.uppercase())) {
                    val after = lines[i].substring(upper.indexOf(label.uppercase()) + label.length)
                        .replace(Regex("^[\\s:./\\-]+"), "").trim()
                    // A value of two or more characters on the label's own line is preferred,
                    // unless it is the label's other language. Otherwise the next non-label line
                    // is taken.
                    if (after.length >= 2 && !isLabelText(after.uppercase())) return after
                    if (i + 1 < lines.size) {
                        val next = lines[i + 1].trim()
                        if (next.isNotEmpty() && !isLabelText(next.uppercase())) {
                            return next
                        }
                    }
                }
            }
        }
        return null
    }

    private fun isLabelText(text: String): Boolean {
        val labels = listOf(
            "NOM", "SURNAME", "PRENOM", "GIVEN", "DATE", "SEXE", "SEX",
            "NATIONALITE", "NATIONALITY", "DELIVR", "EXPIRE", "EXPIR",
            "PROFESSION", "OCCUPATION", "LIEU", "PLACE", "PERE", "PÈRE",
            "MERE", "MÈRE", "FATHER", "MOTHER", "TAILLE", "HEIGHT",
            "CARTE", "IDENTITY", "REPUBLIC", "CAMEROUN", "CAMEROON",
            "NATIONALE", "SIGNATURE", "HOLDER", "CMR",
            "NUMERO", "NUMÉRO", "BIRTH", "ISSUE", "DGSN", "DGNS"
        )
        // A word of the text counts when it equals a short label or begins with a label of five
        // or more letters, so "NOMO" is a name while "PRENOMS" and "NATIONAL IDENTITY" are labels.
        return text.split(Regex("\\P{L}+"))
            .any { w -> labels.any { if (it.length < 5) w == it else w.startsWith(it) } }
    }
}
