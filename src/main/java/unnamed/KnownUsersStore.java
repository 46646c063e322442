/*
 * Remembers usernames in a private app file as a small XML list and reads them back. addUser reads
 * the whole file, compares the name with those stored and, only when it is new, rewrites the file
 * with the name appended. getUserNames reads the file and returns the names in stored order. No
 * names are kept in memory between calls, so each call goes to disk through the context obtained
 * from App.
 */
package unnamed;

import android.content.Context;
import android.util.Xml;

import com.altarel.IMP.ui.application.App;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class KnownUsersStore{

    private static final String ALL_KNOWN_USERS_XML = "ListOfKnownUsers8.xml";

    /**
     * Writes a string-array root named listOfKnownUsers with one user element per name, in list
     * order, and closes the stream even if writing fails; readUsers expects this shape.
     */
    private static void writeUsers(FileOutputStream fileOutputStream, List<KnownUser> listOfUser)
            throws IOException
    {
        if (listOfUser == null)
        {
            return;
        }
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileOutputStream, "UTF-8");
            serializer.startDocument(null, true);
            serializer.startTag("", "string-array");
            serializer.attribute("", "name", "listOfKnownUsers");
            for (int i = 0; i < listOfUser.size(); i++)
            {
                serializer.startTag("", "user");
                serializer.text(listOfUser.get(i).username);
                serializer.endTag("", "user");
            }
            serializer.endTag("", "string-array");
            serializer.endDocument();
            serializer.flush();
        }
        finally
        {
            fileOutputStream.close();
        }
    }
    /**
     * MODE_PRIVATE replaces the file rather than appending to it, so the full list is written each
     * time; errors are printed and swallowed.
     */
    private void saveUsers(String filePath, List<KnownUser> listOfUser) {
        FileOutputStream fileOutputStream;
        Context context = App.getInstance().getActivity();
        try
        {
            fileOutputStream = context.openFileOutput(filePath, Context.MODE_PRIVATE);
            writeUsers(fileOutputStream, listOfUser);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private void addUserToFile(KnownUser newUser, String filePath) {

        // A missing or unreadable file gives null and starts a new list, so a corrupt file is
        // replaced by one holding only the new user.
        List<KnownUser> listOfUser = readUsers(filePath);

        if (listOfUser == null)
        {
            listOfUser = new ArrayList<KnownUser>();
        }

        boolean addNewUser = true;
        for (int i = 0; i < listOfUser.size(); i++)
        {
            // Names match case-sensitively, and a duplicate leaves the file untouched.
            if (newUser.username.equals(listOfUser.get(i).username))
            {
                addNewUser = false;
                break;
            }
        }

        if (addNewUser)
        {
            listOfUser.add(newUser);
            saveUsers(filePath, listOfUser);
        }
    }
    /**
     * Returns null, not an empty array, when the file is missing, unreadable or holds no users.
     */
    private String[] loadUserNames(String filePath){
        List<KnownUser> listOfUser = readUsers(filePath);
        if (listOfUser == null || listOfUser.size() <= 0)
        {
            return null;
        }

        String[] userNames = new String[listOfUser.size()];

        for (int i = 0; i < listOfUser.size(); i++)
        {
            userNames[i] = listOfUser.get(i).username;
        }
        return userNames;
    }
    /**
     * Reads the file into a string, re-encodes it as UTF-8 and parses it with DOM, turning each
     * child of the root into a user named by its first child's text. Any failure, including a
     * missing file or a child without content, is logged and returns null instead of a partial
     * list.
     */
    private List readUsers(String filePath) {
        Context context = App.getInstance().getActivity();
        try
        {
            FileInputStream fileInputStream = context.openFileInput(filePath);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            // available() sizes the buffer for the whole local file.
            char inputBuffer[] = new char[fileInputStream.available()];

            int length = 0;
            int count;
            // read may return fewer chars than requested, so the loop continues until the buffer
            // is full or the stream ends.
            while (length < inputBuffer.length
                    && (count = inputStreamReader.read(inputBuffer, length, inputBuffer.length - length)) > 0)
            {
                length += count;
            }
            String data = new String(inputBuffer, 0, length);
            inputStreamReader.close();
            fileInputStream.close();

            InputStream input = new ByteArrayInputStream(data.getBytes("UTF-8"));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(input);
            doc.getDocumentElement().normalize();

            Node children = doc.getDocumentElement();
            NodeList nList = children.getChildNodes();

            List<KnownUser> listOfUser = new ArrayList<KnownUser>();
            for (int temp = 0; temp < nList.getLength(); temp++)
            {
                Node nNode = nList.item(temp);
                listOfUser.add(new KnownUser(this, nNode.getFirstChild().getNodeValue()));
            }

            return listOfUser;

        }
        catch (Exception error)
        {
            AppLog.error(
                    "RP-GenericUserAccountListing",
                    "openXmlFileToParse error : " + error.getMessage());
        }
        return null;
    }

    public void addUser(String newUser) {
        if (newUser != null && !newUser.isEmpty())
        {
            addUserToFile(
                    new KnownUser(this, newUser), ALL_KNOWN_USERS_XML);
        }
    }

    public String[] getUserNames(){
        return loadUserNames(ALL_KNOWN_USERS_XML);
    }
}
