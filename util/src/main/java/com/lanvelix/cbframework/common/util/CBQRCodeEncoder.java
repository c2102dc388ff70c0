/*
 * Renders a string as a PNG QR code. The content's UTF-8 bytes are encoded with low error
 * correction at the smallest version from 5 to 29 that accepts them. Each dark module is then
 * drawn as a 3-by-3 black square on a white image, and the image is written out as PNG bytes. Any
 * failure is printed and yields null.
 */
package com.lanvelix.cbframework.common.util;

import com.swetake.util.Qrcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * 二维码编码工具类
 */
public class CBQRCodeEncoder
{
    /*
     * 将报文生成二维码PNG图片
     * 
     * @param content
     *            报文
     * @return PNG图片数据,出错时返回null
     */
    public static byte[] encoderQRCode (String content)
    {
        try
        {
            // 二维码压缩成像数据流
            Qrcode qrcodeHandler = new Qrcode();
            qrcodeHandler.setQrcodeErrorCorrect('L');
            qrcodeHandler.setQrcodeEncodeMode('B');
            // Non-ASCII characters take more than one UTF-8 byte each, so they may push the
            // content to a higher version.
            byte[] contentBytes = content.getBytes("UTF-8");
            boolean[][] modules = null;
            // This stays 1 only when no version from 5 to 29 succeeds. In that case modules is
            // still null, the drawing loop throws, and the method returns null.
            int version = 1;
            BufferedImage bufImg;
            // 从版本5开始尝试,直到内容能够编码为止
            for (int i = 5; i < 30; i++)
            {
                // Versions are tried in ascending order, and the first one for which calQrcode
                // returns without an exception is kept; an exception just moves on to the next
                // version.
                qrcodeHandler.setQrcodeVersion(i);
                try
                {
                    modules = qrcodeHandler.calQrcode(contentBytes);
                    qrcodeHandler.calQrcode(contentBytes);
                    version = i;
                    break;
                }
                catch (Exception e)
                {
                    continue;
                }
            }
            // This is the image side in pixels. A version-v symbol has 4v+17 modules per side,
            // drawn 3 pixels each after a 2-pixel offset, so the drawing reaches 12v+53 and 12v+55
            // leaves a 2-pixel margin on each side. For example, version 5 has 37 modules, draws
            // 113 pixels and gives an image 115 pixels wide.
            int size = 55 + version * 12;

            // 创建图像
            bufImg = new BufferedImage(size, size,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = bufImg.createGraphics();
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, size, size);
            // 设定图像颜色> BLACK
            graphics.setColor(Color.BLACK);

            // 偏移量
            final int pixelOffset = 2;

            int j;
            int i = 0;
            // 输出内容> 二维码
            while (i < modules.length)
            {
                if (modules.length > 0)
                {
                    j = 0;
                    while (j < modules.length)
                    {
                        // The first index j becomes the x coordinate and i the y coordinate. The
                        // inner loop is also bounded by modules.length because the symbol is
                        // square.
                        if (modules[j][i])
                        {
                            graphics.fillRect((j * 3 + pixelOffset), (i * 3 + pixelOffset), 3, 3);
                        }
                        j++;
                    }
                }
                i++;
            }
            graphics.dispose();
            bufImg.flush();

            // 生成二维码QRCode图片
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageOutputStream ios = new MemoryCacheImageOutputStream(baos);
            ImageIO.write(bufImg, "png", ios);
            CBStreamOperator.close(baos);
            return baos.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only after an exception has been printed.
        return null;
    }
}
