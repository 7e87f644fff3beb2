/*
 * Tests the XML comparison as the program pairs the factories. doc writes each text to a temporary
 * file named after its role, opens it through the local resource factory and builds a DeltaDoc
 * with the text factory first and the XML factory second. createDiffModel then parses the text of
 * each role and compares the trees. The two-way test checks change kinds, positional names such as
 * item[2] and the summary counts. The three-way test tells a conflict from a change made on one
 * side only.
 */
package com.garmedor.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.Delta;
import com.garmedor.DeltaDoc;
import com.garmedor.DocType;
import com.garmedor.Msg;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.internal.resources.local.LocalResourceFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.structure.DiffNode;
import com.garmedor.test.TestPlatform;
import com.garmedor.text.TextDocFactory;
import com.garmedor.ui.IDeltaSummaryItem;
import com.garmedor.xml.internal.ui.XmlDeltaModel;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;

import java.nio.file.Files;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares XML files through the text and XML doc factories, as the program pairs them.
 */
@ExtendWith(TestPlatform.class)
class XmlCompareTest {

    /**
     * JUnit gives each test a fresh temporary directory.
     */
    @TempDir
    Path dir;

    private final XmlDocFactory factory = new XmlDocFactory();

    /** Builds the document of the texts, in role order REF, ONE, TWO. */
    private IDeltaDoc doc(String... texts) throws Exception {
        Map<Role, UriInfo> uriInfos = new EnumMap<Role, UriInfo>(Role.class);
        // The array has room for every role and is indexed by role.toInt(), so slots of roles that
        // aren't used stay null.
        IResource[] resources = new IResource[Role.count()];
        // texts[role.toInt()] assumes that each role's index is below the number of texts given.
        for (Role role : Relation.roles(texts.length == 3)) {
            Path file = Files.writeString(dir.resolve(role + ".xml"), texts[role.toInt()]);
            UriInfo uriInfo = new UriInfo(file.toString(), FileType.FILE);
            uriInfos.put(role, uriInfo);
            resources[role.toInt()] = LocalResourceFactory.getInstance().createResource(uriInfo, false, false);
        }
        // Because of the factory order, the XML document is the second triad, docType(1).
        return new DeltaDoc.Builder().uriInfos(uriInfos).resources(resources).contentType(ContentType.TEXT_XML)
            .force3Way(texts.length == 3).docFactories(new IDocFactory[] { new TextDocFactory(), factory }).build();
    }

    private static IDiffNode child(IDiffNode node, String name) {
        for (IDiffNode child : node.getChildren()) {
            if (((DiffNode) child).getName().equals(name)) {
                return child;
            }
        }
        // The missing name becomes the failure message.
        throw new AssertionError(name);
    }

    private static Kind kind(IDiffNode node) {
        // The kind between the REF and ONE sides.
        return ((Delta) node).getKind(Relation.REF_ONE);
    }

    @Test
    void comparesElementsAttributesAndText() throws Exception {
        // Trace: the first item's id is 1 on both sides, the second item changes id from 2 to 3
        // and its text from pear to plum, old is deleted and new is added; parse drops the
        // declaration and the white space between elements.
        IDeltaDoc dDoc = doc("<?xml version=\"1.0\"?>\n<shop>\n  <item id=\"1\">apple</item>\n"
            + "  <item id=\"2\">pear</item>\n  <old/>\n</shop>\n",
            "<shop>\n  <item id=\"1\">apple</item>\n  <item id=\"3\">plum</item>\n  <new/>\n</shop>");
        // the second triad is the XML one, which leads to this factory and its view
        assertEquals(DocType.XML, dDoc.docType(1));
        assertEquals(factory.id(), dDoc.docType(1).factoryId());

        XmlDeltaModel model = (XmlDeltaModel) factory.createDiffModel(dDoc);
        IDiffNode shop = child(model.getRoot(), "shop");
        assertEquals(Kind.CHANGED, kind(shop));
        // The first item keeps the plain name item, and its id attribute is the same on both
        // sides.
        assertTrue(child(child(shop, "item"), "id").isSame());
        IDiffNode second = child(shop, "item[2]");
        assertEquals(Kind.CHANGED, kind(child(second, "id")));
        assertEquals(Kind.CHANGED, kind(child(second, "#text")));
        assertEquals(Kind.DELETED, kind(child(shop, "old")));
        assertEquals(Kind.ADDED, kind(child(shop, "new")));

        // summary items: elements, attributes, character data
        List<IDeltaSummaryItem> items = model.summary().getItems();
        // Items are elements, attributes and character data; the expected counts are 2 changed
        // elements, 1 changed attribute (the second item's id) and 1 changed text (pear to plum).
        assertEquals(List.of(2, 1, 1), List.of(items.get(0).getValue(Msg.DeltaKind_changed),
            items.get(1).getValue(Msg.DeltaKind_changed), items.get(2).getValue(Msg.DeltaKind_changed)));
        // The one added element is new and the one deleted element is old.
        assertEquals(1, items.get(0).getValue(Msg.DeltaKind_added));
        assertEquals(1, items.get(0).getValue(Msg.DeltaKind_deleted));
    }

    @Test
    void threeWayTellsConflictsFromOneSidedChanges() throws Exception {
        // x is 1, 2 and 3 on the three sides, a conflict; y is 1, 1 and 2, so it changes on one
        // side only and is neither a conflict nor the same.
        XmlDeltaModel model = (XmlDeltaModel) factory.createDiffModel(
            doc("<a x=\"1\" y=\"1\"/>", "<a x=\"2\" y=\"1\"/>", "<a x=\"3\" y=\"2\"/>"));
        IDiffNode a = child(model.getRoot(), "a");
        assertTrue(child(a, "x").isConflict());
        assertTrue(child(a, "x").hasTrueConflicts());
        assertTrue(!child(a, "y").isConflict() && !child(a, "y").isSame());
    }
}
