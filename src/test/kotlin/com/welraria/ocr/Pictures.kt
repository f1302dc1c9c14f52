/*
 * Draws the images the tests put in front of the camera, in memory with Java2D. They are three
 * card layouts, a greyscale copy of the recto and a selfie, all built when the object is first
 * used, and each is also written as a PNG. Card dates are relative to the current year, so expiry
 * always lies in the future. bitmap turns any of them into the Bitmap that tests assign to
 * Phone.camera.
 */
package com.welraria.ocr

import android.graphics.Bitmap
import host.Phone
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO

/**
 * Pictures the tests show the camera, drawn here; each is also saved under target/pictures for
 * the phone's README example.
 */
object Pictures {
    private val year = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * If the current year is Y, issued is "15.03.(Y-2)" and expires is "15.03.(Y+8)".
     */
    val issued = "15.03.${year - 2}"
    val expires = "15.03.${year + 8}"
    /**
     * Lines in this set are drawn as small plain labels even without a slash or a "DATE " prefix.
     */
    private val LABELS = setOf("SEXE", "TAILLE", "PROFESSION", "NOM DU PERE", "NOM DE LA MERE", "LIEU DE NAISSANCE")
    /**
     * This file must exist when the object is first loaded, or ImageIO.read throws and no picture
     * can be built.
     */
    private val face: BufferedImage = ImageIO.read(File("/usr/share/doc/facedetect/examples/grace_hopper_512x512.jpg"))

    /** A colour CNI recto: the holder's photo, then labels and values. */
    val recto = card("card-recto", withFace = true, "123456789", "NOM / SURNAME", "MBARGA ESSOMBA",
        "PRENOMS / GIVEN NAMES", "JEAN PAUL", "DATE DE NAISSANCE", "12.05.1990", "SEXE", "M",
        "DATE DE DELIVRANCE", issued, "DATE D'EXPIRATION", expires)

    val verso = card("card-verso", withFace = false, "NOM DU PERE", "ESSOMBA PIERRE",
        "NOM DE LA MERE", "NGO BALLA MARIE", "LIEU DE NAISSANCE", "DOUALA", "PROFESSION",
        "INGENIEUR", "TAILLE", "1,75 m", "AA1234567")

    /** The recto without its photo. */
    val faceless = card("card-faceless", withFace = false, "NOM / SURNAME", "MBARGA ESSOMBA",
        "DATE DE NAISSANCE", "12.05.1990")

    /** A black-and-white copy of the recto. */
    val copy = BufferedImage(recto.width, recto.height, BufferedImage.TYPE_BYTE_GRAY).also {
        it.createGraphics().drawImage(recto, 0, 0, null)
        save(it, "copy-bw")
    }

    /**
     * The 512-pixel face sits at x=44, which centres it in the 600-pixel width, since
     * 44+512+44=600.
     */
    val selfie = BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).also {
        val g = it.createGraphics()
        g.color = Color(0xD8E0E8)
        g.fillRect(0, 0, 600, 800)
        g.drawImage(face, 44, 120, 512, 512, null)
        save(it, "selfie")
    }

    fun bitmap(image: BufferedImage): Bitmap = Phone.bitmapOf(image)

    private fun card(name: String, withFace: Boolean, vararg lines: String): BufferedImage {
        val image = BufferedImage(1000, 630, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(0xE8F4EC)
        g.fillRect(0, 0, 1000, 630)
        g.color = Color(0x007A5E)
        g.fillRect(0, 0, 1000, 60)
        g.color = Color(0xCE1126)
        g.fillRect(0, 600, 1000, 30)
        if (withFace) g.drawImage(face, 20, 120, 280, 280, null)
        g.color = Color(0x10202A)
        // Baselines start at y=95 and grow by 30 after a label and by 40 after a value. For
        // example, the recto's "123456789" is at 95, "NOM / SURNAME" at 135 and "MBARGA ESSOMBA"
        // at 165.
        var y = 95
        for (line in lines) {
            // A line counts as a label if it has a slash, starts with "DATE " or is in LABELS.
            // Labels are 18-point plain, and values are 26-point bold.
            val label = line.contains('/') || line.startsWith("DATE ") || line in LABELS
            g.font = Font(Font.SANS_SERIF, if (label) Font.PLAIN else Font.BOLD, if (label) 18 else 26)
            g.drawString(line, 330, y)
            y += if (label) 30 else 40
        }
        save(image, name)
        return image
    }

    private fun save(image: BufferedImage, name: String) {
        // The path is relative to the working directory, and mkdirs does nothing if the directory
        // already exists.
        File("target/pictures").mkdirs()
        ImageIO.write(image, "png", File("target/pictures/$name.png"))
    }
}
