/*
 * Helpers over dom4j trees: pretty-printing XML text or a node, removing child elements or
 * attributes, swapping two elements' attributes and content, and stamping or verifying an MD5
 * digest kept in the root's md5 attribute. Parsing goes through createSAXReader, so it does not
 * load external entities or DTDs. markMd5 and checkMd5 share one rule: the md5 attribute is set to
 * the empty string before the document's UTF-8 text is hashed, so the stored digest never covers
 * itself. Parsing, hashing and formatting failures are printed and swallowed rather than thrown.
 */
package com.lanvelix.cbframework.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class CBXMLUtil
{

    /**
     * 格式化 XML 文件
     * @param xmlString
     * @return
     */
    public static String formatXML(String xmlString)
    {
        try
        {
            SAXReader reader = createSAXReader();
            // The reader decodes the bytes as UTF-8, matching the getBytes("UTF-8") call that
            // produces them.
            reader.setEncoding("UTF-8");
            return formatXML(reader
                    .read(new ByteArrayInputStream(xmlString
                            .getBytes("UTF-8"))));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including a parse error, comes back as this prefixed message plus the
            // input instead of an exception.
            return "格式化XML时出错" + ":" + xmlString;
        }
    }

    private static SAXReader createSAXReader() throws SAXException
    {
        SAXReader reader = new SAXReader();
        // With external general and parameter entities off and external DTD loading disabled, a
        // DOCTYPE or entity naming an outside resource is not fetched during read. A parser that
        // does not know one of these features throws SAXException, which the callers' catch blocks
        // absorb.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }
    public static String formatXML(Node node)
    {
        if (node == null)
            return "";

        // This sets the owning document's declared encoding so the written declaration says UTF-8,
        // which changes the caller's document and not only the output.
        node.getDocument().setXMLEncoding("UTF-8");
        StringBuilder result = new StringBuilder();
        StringWriter sw = null;
        XMLWriter writer = null;
        OutputFormat format = null;
        try
        {
            format = OutputFormat.createPrettyPrint();
            writer = new XMLWriter(format);
            sw = new StringWriter();
            writer.setWriter(sw);
            writer.write(node);

            BufferedReader br = new BufferedReader(new StringReader(
                    sw.toString()));
            // The pretty-printed text is reread line by line; empty lines are dropped and each
            // kept line ends in a newline.
            String line = br.readLine();
            for (; line != null; line = br.readLine())
                if (line.length() > 0)
                    result.append(line).append("\n");
            // Removes the newline after the last kept line; for example, kept lines <a> and </a>
            // give <a>, one newline, then </a>.
            result.setLength(result.length() - 1);
            sw = null;
            writer = null;
            format = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            sw = null;
            writer = null;
            format = null;
        }
        finally
        {
            sw = null;
            writer = null;
            format = null;
        }
        return result.toString();
    }

    /**
     * 将元素的子孙节点全部移除
     * @param e
     */
    public static void removeElementChildren(Element e){
        // The XPath * matches only direct child elements, so text and comments of e stay, while
        // grandchildren leave along with their parent.
        List children = e.selectNodes("*");
        for(int i=0;i<children.size();i++){
            Element element = (Element)children.get(i);
            e.remove(element);
        }
    }


    /**
     * 计算并设置Document的根Element的md5属性 (抹去原有的md5属性)
     * @param doc 需要计算的Document
     */
    public static void markMd5(Document doc){
        try{
            //抹去原有md5信息(防止计算时出现干扰)
            Element root = doc.getRootElement();
            if(null==root){
                return;
            }
            // Blanking the attribute rather than removing it keeps it in place, so the hashed text
            // has the same shape as the text checkMd5 hashes after blanking it the same way.
            root.addAttribute("md5", "");

            //转换到字节流(防止xml的格式化导致的md5计算出错)
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(doc.asXML().getBytes("UTF-8"));
            out.close();

            //再转换回来并得到计算结果
            SAXReader saxReader = createSAXReader();
            // The digest is taken over the reparsed document's asXML text, not over doc directly.
            Document reparsed = saxReader.read(new java.io.ByteArrayInputStream(out.toByteArray()));
            String md5 = getMd5(reparsed.asXML().getBytes("UTF-8"));

            //设置md5到Document
            root.addAttribute("md5",md5);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 验证Document的md5是否正确
     * @param doc
     * @return
     */
    public static boolean checkMd5(Document doc){
        try{
            //获取原有md5
            Element root = doc.getRootElement();
            if(null==root){
                return false;
            }
            // This is null when the root has no md5 attribute. The equals test below is then
            // false, and addAttribute with a null value removes the blank attribute again.
            String oldMd5 = root.attributeValue("md5");


            //抹去md5信息计算结果
            root.addAttribute("md5", "");
            String newMd5 = getMd5(doc.asXML().getBytes("UTF-8"));

            //验证并恢复原有md5属性
            boolean check = newMd5.equals(oldMd5);
            root.addAttribute("md5", oldMd5);
            return check;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 生成MD5
     * @return
     */
    private static String getMd5(byte[] content) {
             String hex = null;
             char hexDigits[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
             try {
            java.security.MessageDigest md = java.security.MessageDigest
              .getInstance("MD5");
            md.update(content);

            byte digest[] = md.digest();
            char hexChars[] = new char[16 * 2];
            int k = 0;
            // Each of the 16 digest bytes becomes two lowercase hex digits, high nibble first. The
            // mask matters because b is sign-extended to int: byte 0xA7 (-89) gives 0x0FFFFFFA
            // after >>> 4, which masks to 0xA, then the low nibble gives 7, written as a7.
            for (int i = 0; i < 16; i++) {
               byte b = digest[i];
               hexChars[k++] = hexDigits[b >>> 4 & 0xf];
               hexChars[k++] = hexDigits[b & 0xf];
            }
            hex = new String(hexChars);
             } catch (Exception e) {
            // On failure the error is printed and null is returned.
            System.err.println(e);
             }
             return hex;
    }


    /**
     * 交换两个Element的所有属性(除了name),内容,子节点
     * @param e1
     * @param e2
     */
    public static void swapElement(Element e1,Element e2){
        if(e1==null||e2==null){
            return;
        }

        // Deep copies are taken first because clearContent empties both elements before each one's
        // old content is given to the other.
        Element copy1 = e1.createCopy();
        Element copy2 = e2.createCopy();
        // clearContent drops child nodes only; the attributes are replaced by setAttributes below,
        // and the element names are not swapped.
        e1.clearContent();
        e2.clearContent();

        e1.setAttributes(copy2.attributes());
        e1.setText(copy2.getText());
        e1.setContent(copy2.content());
        e2.setAttributes(copy1.attributes());
        e2.setText(copy1.getText());
        e2.setContent(copy1.content());
    }

    /**
     * 删除element的所有属性
     * @param element
     */
    public static void clearAttribute(Element element){
        // Always removing index 0 until the count reaches zero avoids the skipping that an
        // ascending index loop would cause as later attributes shift down.
        while(element.attributeCount()>0){
            element.remove(element.attribute(0));
        }
    }
}
