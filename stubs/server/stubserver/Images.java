// Stand-in for the image hosts (posters and avatars on online.elrelix.com, the no-avatar image on
// tr.elrelix.com, news images on portal.example, VK and YouTube previews): every image path gets a
// small placeholder PNG of one solid colour taken from the path.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

final class Images {

    static void image(Req r) throws Exception {
        int[] pixels = new int[120 * 170];
        Arrays.fill(pixels, r.path.contains("noavatar") ? 0x9e9e9e : Color.HSBtoRGB(Integer.parseInt(StubServer.md5(r.path).substring(0, 2), 16) / 256f, 0.45f, 0.75f));
        BufferedImage image = new BufferedImage(120, 170, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 120, 170, pixels, 0, 120);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        r.send(200, "image/png", png.toByteArray());
    }
}
