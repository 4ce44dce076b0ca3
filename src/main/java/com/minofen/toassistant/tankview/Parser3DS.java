/*
 * Parses a little-endian 3DS byte buffer into meshes and a parallel list of their parents. parse
 * walks nested chunks along two paths: main, scene, object and mesh chunks fill ObjectData entries
 * keyed by name, and main and animation chunks fill AnimationData nodes in file order. Each level
 * uses the same loop: read a 6-byte header, stop if the size is impossible, dispatch on the id,
 * then jump to the next sibling. Leaf readers rely on the shared buffer position that
 * readChunkInfo leaves just past each header. buildContent then turns the collected data into
 * Object3D instances, and the temporary collections are dropped.
 */
package com.minofen.toassistant.tankview;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Parser3DS {

    /**
     * Ids are cast to short because headers are read with getShort, so ids at or above 0x8000
     * arrive negative; a plain int literal such as 0xb000 would never equal them.
     */
    private static final short CHUNK_MAIN = (short) 0x4d4d;
    private static final short CHUNK_SCENE = (short) 0x3d3d;
    private static final short CHUNK_OBJECT = (short) 0x4000;
    private static final short CHUNK_TRIMESH = (short) 0x4100;
    private static final short CHUNK_FACES = (short) 0x4120;
    private static final short CHUNK_VERTICES = (short) 0x4110;
    private static final short CHUNK_MAPPINGCOORDS = (short) 0x4140;
    private static final short CHUNK_TRANSFORMATION = (short) 0x4160;
    private static final short CHUNK_ANIMATION = (short) 0xb000;

    /**
     * This is the single read cursor: readChunkInfo and getString move its position, and leaf
     * readers continue from wherever they left it.
     */
    private ByteBuffer data;
    /**
     * These fields are created lazily while parsing and set back to null at the end of parse. They
     * stay null when no matching chunk appears, and buildContent checks for that.
     */
    private List<AnimationData> animationDatas;
    private Map<String, ObjectData> objectDatas;

    /**
     * Both lists are rebuilt by each parse and stay aligned: parents.get(i) is the parent of
     * objects.get(i), or null.
     */
    public List<Object3D> objects;
    public List<Object3D> parents;

    /**
     * Returns the first object, in list order, whose name starts with the given prefix, ignoring
     * case; "hull" would match "Hull01". Unnamed objects are skipped, and null comes back when
     * nothing matches. parse must run first, since objects is null until then.
     */
    public Object3D getObjectByName(String name) {
        for (Object3D object: objects) {
            if (object.name != null && object.name.toLowerCase().startsWith(name.toLowerCase())) {
                return object;
            }
        }
        return null;
    }

    public void parse(ByteBuffer data) {
        // The lists are reset before the size check, so input shorter than one header gives two
        // empty lists instead of results from an earlier parse.
        objects = new ArrayList<Object3D>();
        parents = new ArrayList<Object3D>();
        if (data.remaining() < 6) {
            return;
        }
        this.data = data;
        // This sets the byte order on the caller's buffer itself, not on a copy.
        data.order(ByteOrder.LITTLE_ENDIAN);

        // The walk covers everything from the buffer's current position to its limit.
        parse3DSChunk(data.position(), data.remaining());

        buildContent();

        // Dropping these lets the intermediate data be collected; the next parse creates them
        // again.
        this.objectDatas = null;
        this.animationDatas = null;
    }

    /**
     * Reads the 2-byte id and 4-byte size at an absolute offset. The size includes the header, so
     * a chunk at 100 with size 50 has 44 payload bytes starting at 106, and its next sibling
     * starts at 150.
     */
    private ChunkInfo readChunkInfo(int position) {
        ((Buffer) this.data).position(position);
        ChunkInfo chunkInfo = new ChunkInfo();
        chunkInfo.id = this.data.getShort();
        chunkInfo.size = this.data.getInt();
        chunkInfo.dataSize = chunkInfo.size - 6;
        chunkInfo.dataPosition = this.data.position();
        chunkInfo.nextChunkPosition = position + chunkInfo.size;
        return chunkInfo;
    }

    /**
     * A size under 6 could not hold its own header and would stop the loop from advancing; a size
     * larger than the parent's remaining bytes would run past the parent. Either one ends the
     * current level and keeps what was already read.
     */
    private boolean isChunkInBounds(ChunkInfo chunkInfo, int bytesAvailable) {
        return chunkInfo.size >= 6 && chunkInfo.size <= bytesAvailable;
    }

    /**
     * At the top level only main chunks are entered; any other chunk is skipped by its size.
     */
    private void parse3DSChunk(int position, int bytesAvailable) {
        while (bytesAvailable >= 6) {
            ChunkInfo chunkInfo = readChunkInfo(position);
            if (!isChunkInBounds(chunkInfo, bytesAvailable)) {
                return;
            }
            ((Buffer) this.data).position(position);

            switch (chunkInfo.id) {
                case CHUNK_MAIN:
                    parseMainChunk(chunkInfo.dataPosition, chunkInfo.dataSize);
                    break;
            }

            // Subtracting the whole chunk size keeps bytesAvailable equal to the bytes left
            // between position and the end of the enclosing range.
            bytesAvailable -= chunkInfo.size;
            position = chunkInfo.nextChunkPosition;
        }
    }

    /**
     * Scene chunks lead to mesh geometry and animation chunks lead to nodes; both may appear in
     * either order.
     */
    private void parseMainChunk(int position, int bytesAvailable) {
        while (bytesAvailable >= 6) {
            ChunkInfo chunkInfo = readChunkInfo(position);
            if (!isChunkInBounds(chunkInfo, bytesAvailable)) {
                return;
            }

            switch (chunkInfo.id) {
                case CHUNK_SCENE:
                    parse3DChunk(chunkInfo.dataPosition, chunkInfo.dataSize);
                    break;
                case CHUNK_ANIMATION:
                    parseAnimationChunk(chunkInfo.dataPosition, chunkInfo.dataSize);
                    break;
            }

            bytesAvailable -= chunkInfo.size;
            position = chunkInfo.nextChunkPosition;
        }
    }

    private void parse3DChunk(int position, int bytesAvailable) {
        while (bytesAvailable >= 6) {
            ChunkInfo chunkInfo = readChunkInfo(position);
            if (!isChunkInBounds(chunkInfo, bytesAvailable)) {
                return;
            }

            if (chunkInfo.id == CHUNK_OBJECT) {
                parseObject(chunkInfo);
            }

            bytesAvailable -= chunkInfo.size;
            position = chunkInfo.nextChunkPosition;
        }
    }

    /**
     * An object payload starts with a zero-terminated name followed by subchunks, so the subchunks
     * begin name length plus one bytes in; "hull" gives an offset of 5. A later object with the
     * same name replaces the earlier map entry.
     */
    private void parseObject(ChunkInfo chunkInfo) {
        if (objectDatas == null) {
            objectDatas = new HashMap<String, ObjectData>();
        }
        ObjectData object = new ObjectData();
        object.name = getString(chunkInfo.dataPosition);
        objectDatas.put(object.name, object);

        int objectDataOffset = object.name.length() + 1;
        parseObjectChunk(object, chunkInfo.dataPosition + objectDataOffset, chunkInfo.dataSize - objectDataOffset);
    }

    private void parseObjectChunk(ObjectData object, int position, int bytesAvailable) {
        while (bytesAvailable >= 6) {
            ChunkInfo chunkInfo = readChunkInfo(position);
            if (!isChunkInBounds(chunkInfo, bytesAvailable)) {
                return;
            }

            if (chunkInfo.id == CHUNK_TRIMESH) {
                parseMeshChunk(object, chunkInfo.dataPosition, chunkInfo.dataSize);
            }

            bytesAvailable -= chunkInfo.size;
            position = chunkInfo.nextChunkPosition;
        }
    }

    /**
     * Each leaf reader starts at the position readChunkInfo left, right after this subchunk's
     * header. A repeated subchunk replaces the list or matrix read earlier.
     */
    private void parseMeshChunk(ObjectData object, int position, int bytesAvailable) {
        while (bytesAvailable >= 6) {
            ChunkInfo chunkInfo = readChunkInfo(position);
            if (!isChunkInBounds(chunkInfo, bytesAvailable)) {
                return;
            }

            switch (chunkInfo.id) {
                case CHUNK_VERTICES:
                    parseVertices(object);
                    break;
                case CHUNK_MAPPINGCOORDS:
                    parseUVs(object);
                    break;
                case CHUNK_TRANSFORMATION:
                    parseMatrix(object);
                    break;
                case CHUNK_FACES:
                    parseFaces(object);
                    break;
            }
            bytesAvailable -= chunkInfo.size;
            position = chunkInfo.nextChunkPosition;
        }
    }

    /**
     * Reads a short count, then x, y and z floats per vertex. The count is capped by the whole
     * 12-byte vertices left in the entire buffer, not just in this chunk: a count of 100 with 600
     * bytes left reads 50. A count read as negative gives an empty list.
     */
    private void parseVertices(ObjectData object) {
        object.vertices = new ArrayList<Float>();
        if (data.remaining() < 2) {
            return;
        }
        int count = Math.min(data.getShort(), data.remaining() / 12);
        for (int i = 0; i < count; i++) {
            object.vertices.add(data.getFloat());
            object.vertices.add(data.getFloat());
            object.vertices.add(data.getFloat());
        }
    }

    /**
     * Reads two floats per entry, with the count capped at the remaining bytes divided by 8.
     */
    private void parseUVs(ObjectData object) {
        object.uvs = new ArrayList<Float>();
        if (data.remaining() < 2) {
            return;
        }
        int count = Math.min(data.getShort(), data.remaining() / 8);
        for (int i = 0; i < count; i++) {
            object.uvs.add(data.getFloat());
            object.uvs.add(data.getFloat());
        }
    }

    /**
     * Reads twelve floats column by column: three columns of the 3x3 part, then the translation
     * m03, m13, m23. With fewer than 48 bytes left the earlier values are kept, which are zero by
     * default.
     */
    private void parseMatrix(ObjectData object) {
        if (data.remaining() < 48) {
            return;
        }
        object.m00 = data.getFloat();
        object.m10 = data.getFloat();
        object.m20 = data.getFloat();
        object.m01 = data.getFloat();
        object.m11 = data.getFloat();
        object.m21 = data.getFloat();
        object.m02 = data.getFloat();
        object.m12 = data.getFloat();
        object.m22 = data.getFloat();
        object.m03 = data.getFloat();
        object.m13 = data.getFloat();
        object.m23 = data.getFloat();
    }

    /**
     * Each face entry is three short vertex indices plus 2 more bytes that are skipped, 8 bytes in
     * all. The indices are not checked here; buildMesh filters them.
     */
    private void parseFaces(ObjectData object) {
        object.faces = new ArrayList<Short>();
        if (data.remaining() < 2) {
            return;
        }
        int count = Math.min(data.getShort(), data.remaining() / 8);
        for (int i = 0; i < count; i++) {
            object.faces.add(data.getShort());
            object.faces.add(data.getShort());
            object.faces.add(data.getShort());
            ((Buffer) data).position(data.position() + 2);
        }
    }

    /**
     * Each subchunk with an id from 0xb001 to 0xb007 appends a new node, so list position equals
     * file order, and parentIndex later indexes into that same list.
     */
    private void parseAnimationChunk(int position, int bytesAvailable) {
        while (bytesAvailable >= 6) {
            ChunkInfo chunkInfo = readChunkInfo(position);
            if (!isChunkInBounds(chunkInfo, bytesAvailable)) {
                return;
            }

            switch (chunkInfo.id) {
                case (short) 0xb001:
                case (short) 0xb002:
                case (short) 0xb003:
                case (short) 0xb004:
                case (short) 0xb005:
                case (short) 0xb006:
                case (short) 0xb007: {
                    if (animationDatas == null) {
                        animationDatas = new ArrayList<AnimationData>();
                    }
                    // This local shadows the buffer field, so the buffer must be reached as
                    // this.data.
                    AnimationData data = new AnimationData();
                    animationDatas.add(data);
                    parseObjectAnimationChunk(data, chunkInfo.dataPosition, chunkInfo.dataSize);
                    break;
                }
            }

            bytesAvailable -= chunkInfo.size;
            position = chunkInfo.nextChunkPosition;
        }
    }

    private void parseObjectAnimationChunk(AnimationData data, int position, int bytesAvailable) {
        while (bytesAvailable >= 6) {
            ChunkInfo chunkInfo = readChunkInfo(position);
            if (!isChunkInBounds(chunkInfo, bytesAvailable)) {
                return;
            }

            switch (chunkInfo.id) {
                case (short) 0xb010:
                    // Reads the name, skips 4 bytes and reads the parent index as a signed short;
                    // -1, for example, later means no parent. With fewer than 6 bytes left,
                    // parentIndex keeps its default of 0.
                    data.objectName = getString(this.data.position());
                    if (this.data.remaining() >= 6) {
                        ((Buffer) this.data).position(this.data.position() + 4);
                        data.parentIndex = this.data.getShort();
                    }
                    break;
                case (short) 0xb011:
                    // Replaces objectName, so whichever of these two name chunks comes later wins.
                    data.objectName = getString(this.data.position());
                    break;
                case (short) 0xb020:
                    // Needs 32 bytes: 20 skipped plus three floats. Only the first position is
                    // read.
                    if (this.data.remaining() >= 32) {
                        ((Buffer) this.data).position(this.data.position() + 20);
                        data.position = new Vector3D(this.data.getFloat(), this.data.getFloat(), this.data.getFloat());
                    }
                    break;
                case (short) 0xb013:
                    // The pivot is later subtracted from the translation in buildMesh.
                    if (this.data.remaining() >= 12) {
                        data.pivot = new Vector3D(this.data.getFloat(), this.data.getFloat(), this.data.getFloat());
                    }
                    break;
            }

            bytesAvailable -= chunkInfo.size;
            position = chunkInfo.nextChunkPosition;
        }
    }

    /**
     * With animation nodes, one object is built per node in node order, and parents follow
     * parentIndex; nodes without any parsed mesh produce empty lists. Without nodes, one
     * unparented object is built per mesh that has vertices.
     */
    private void buildContent() {
        if (animationDatas != null) {
            if (objectDatas == null) {
                return;
            }
            int count = animationDatas.size();
            for (int i = 0; i < count; i++) {
                AnimationData data = animationDatas.get(i);
                String objectName = data.objectName;
                // A node that had no name chunk has a null name, finds no mesh and becomes an
                // Object3D without geometry.
                ObjectData objectData = objectDatas.get(objectName);

                if (objectData != null) {
                    // Дублируем дата объекты для каждой анимации
                    int copyNumber = 1;
                    // Each later node naming the same mesh gets its own renamed entry, so three
                    // nodes for "wheel" use "wheel", "wheel1" and "wheel2". Copies share the
                    // vertex, UV and face lists but get their own matrix fields, because buildMesh
                    // overwrites the matrix of whatever ObjectData it is given.
                    for (int j = i + 1; j < count; j++) {
                        AnimationData laterData = animationDatas.get(j);
                        if (objectName.equals(laterData.objectName)) {
                            ObjectData objectDataCopy = new ObjectData();
                            objectDataCopy.name = objectName + copyNumber++;
                            objectDatas.put(objectDataCopy.name, objectDataCopy);
                            laterData.objectName = objectDataCopy.name;
                            objectDataCopy.vertices = objectData.vertices;
                            objectDataCopy.uvs = objectData.uvs;
                            objectDataCopy.faces = objectData.faces;
                            objectDataCopy.m00 = objectData.m00;
                            objectDataCopy.m01 = objectData.m01;
                            objectDataCopy.m02 = objectData.m02;
                            objectDataCopy.m03 = objectData.m03;
                            objectDataCopy.m10 = objectData.m10;
                            objectDataCopy.m11 = objectData.m11;
                            objectDataCopy.m12 = objectData.m12;
                            objectDataCopy.m13 = objectData.m13;
                            objectDataCopy.m20 = objectData.m20;
                            objectDataCopy.m21 = objectData.m21;
                            objectDataCopy.m22 = objectData.m22;
                            objectDataCopy.m23 = objectData.m23;
                        }
                    }
                }

                // An object is created even without geometry, so list indices stay equal to node
                // indices for parentIndex.
                Object3D object = new Object3D(objectName);
                if (objectData != null && objectData.vertices != null) {
                    buildMesh(object, objectData, data);
                }
                data.object = object;
                // The node position becomes the object's offset; the vertices themselves are not
                // moved by it.
                if (data.position != null) {
                    object.x = data.position.x;
                    object.y = data.position.y;
                    object.z = data.position.z;
                }
            }
            // Links are made in a second pass because a parent may come after its child, and every
            // node's object must already exist.
            for (int i = 0; i < count; i++) {
                AnimationData data = animationDatas.get(i);
                this.objects.add(data.object);
                // Any index outside 0 to count-1, including negatives, means no parent.
                boolean hasParent = data.parentIndex >= 0 && data.parentIndex < count;
                this.parents.add(hasParent ? animationDatas.get(data.parentIndex).object : null);
            }
        } else if (objectDatas != null) {
            // HashMap iteration order decides the object order, and it need not match the file
            // order.
            for (Iterator<String> iterator = objectDatas.keySet().iterator(); iterator.hasNext(); ) {
                String objectName = iterator.next();
                ObjectData objectData = objectDatas.get(objectName);
                if (objectData.vertices != null) {
                    Object3D object = new Object3D(objectName);
                    buildMesh(object, objectData, null);
                    objects.add(object);
                    parents.add(null);
                }
            }
        }
    }

    /**
     * With a node, vertices are moved by the inverse of the mesh matrix with the pivot subtracted;
     * without one they are copied unchanged. The inverted matrix is written back into objectData,
     * so its fields no longer hold the parsed values afterwards.
     */
    private void buildMesh(Object3D mesh, ObjectData objectData, AnimationData data) {
        boolean transformed = false;
        if (data != null) {
            float m00 = objectData.m00;
            float m01 = objectData.m01;
            float m02 = objectData.m02;
            float m03 = objectData.m03;
            float m10 = objectData.m10;
            float m11 = objectData.m11;
            float m12 = objectData.m12;
            float m13 = objectData.m13;
            float m20 = objectData.m20;
            float m21 = objectData.m21;
            float m22 = objectData.m22;
            float m23 = objectData.m23;

            // Обращение матрицы трансформации
            float d = 1.0f / (-m02 * m11 * m20 + m01 * m12 * m20 + m02 * m10 * m21 - m00 * m12 * m21 - m01 * m10 * m22 + m00 * m11 * m22);
            // d is one over the determinant of the 3x3 part; the first three entries of each row
            // are its adjugate times d, and each translation term is the negated inverse applied
            // to the old translation. An identity matrix with translation (1,2,3) becomes identity
            // with (-1,-2,-3). A zero determinant makes d infinite, giving Infinity or NaN
            // entries.
            objectData.m00 = (-m12 * m21 + m11 * m22) * d;
            objectData.m01 = (m02 * m21 - m01 * m22) * d;
            objectData.m02 = (-m02 * m11 + m01 * m12) * d;
            objectData.m03 = (m03 * m12 * m21 - m02 * m13 * m21 - m03 * m11 * m22 + m01 * m13 * m22 + m02 * m11 * m23 - m01 * m12 * m23) * d;
            objectData.m10 = (m12 * m20 - m10 * m22) * d;
            objectData.m11 = (-m02 * m20 + m00 * m22) * d;
            objectData.m12 = (m02 * m10 - m00 * m12) * d;
            objectData.m13 = (m02 * m13 * m20 - m03 * m12 * m20 + m03 * m10 * m22 - m00 * m13 * m22 - m02 * m10 * m23 + m00 * m12 * m23) * d;
            objectData.m20 = (-m11 * m20 + m10 * m21) * d;
            objectData.m21 = (m01 * m20 - m00 * m21) * d;
            objectData.m22 = (-m01 * m10 + m00 * m11) * d;
            objectData.m23 = (m03 * m11 * m20 - m01 * m13 * m20 - m03 * m10 * m21 + m00 * m13 * m21 + m01 * m10 * m23 - m00 * m11 * m23) * d;

            // Subtracting pivot p from the translation shifts every vertex by -p.
            if (data.pivot != null) {
                objectData.m03 -= data.pivot.x;
                objectData.m13 -= data.pivot.y;
                objectData.m23 -= data.pivot.z;
            }

            transformed = true;
        }

        if (objectData.vertices != null) {
            mesh.vertices = new float[objectData.vertices.size()];
            // The loop steps three floats at a time; parseVertices always adds whole triples.
            for (int i = 0; i < mesh.vertices.length; i += 3) {
                if (transformed) {
                    float x = objectData.vertices.get(i);
                    float y = objectData.vertices.get(i + 1);
                    float z = objectData.vertices.get(i + 2);
                    // Each coordinate is one matrix row applied to (x, y, z, 1).
                    mesh.vertices[i] = objectData.m00 * x + objectData.m01 * y + objectData.m02 * z + objectData.m03;
                    mesh.vertices[i + 1] = objectData.m10 * x + objectData.m11 * y + objectData.m12 * z + objectData.m13;
                    mesh.vertices[i + 2] = objectData.m20 * x + objectData.m21 * y + objectData.m22 * z + objectData.m23;
                } else {
                    mesh.vertices[i] = objectData.vertices.get(i);
                    mesh.vertices[i + 1] = objectData.vertices.get(i + 1);
                    mesh.vertices[i + 2] = objectData.vertices.get(i + 2);
                }
            }

            boolean hasUVs = objectData.uvs != null && objectData.uvs.size() > 0;
            if (hasUVs) {
                mesh.uvs = new float[objectData.uvs.size()];
                for (int i = 0; i < mesh.uvs.length; i += 2) {
                    mesh.uvs[i] = objectData.uvs.get(i);
                    // The second coordinate is flipped, so 0.25 becomes 0.75.
                    mesh.uvs[i + 1] = 1 - objectData.uvs.get(i + 1);
                }
            }

            int vertexCount = mesh.vertices.length / 3;
            List<Short> faces = new ArrayList<Short>();
            if (objectData.faces != null) {
                // The i + 2 bound ignores a trailing partial triple.
                for (int i = 0; i + 2 < objectData.faces.size(); i += 3) {
                    short a = objectData.faces.get(i);
                    short b = objectData.faces.get(i + 1);
                    short c = objectData.faces.get(i + 2);
                    // A face with any index outside 0 to vertexCount-1 is dropped whole: face
                    // 0,1,9 on an 8-vertex mesh disappears, and so do negative indices read from
                    // large shorts.
                    if (a >= 0 && a < vertexCount && b >= 0 && b < vertexCount && c >= 0 && c < vertexCount) {
                        faces.add(a);
                        faces.add(b);
                        faces.add(c);
                    }
                }
            }
            mesh.faces = new short[faces.size()];
            for (int i = 0; i < mesh.faces.length; i++) {
                mesh.faces[i] = faces.get(i);
            }
        }
    }

    /**
     * Reads from an absolute offset up to a zero byte or the buffer end, leaving the position
     * after the terminator. Each signed byte is cast to char, so bytes above 0x7f become chars
     * from U+FF80 to U+FFFF.
     */
    private String getString(int index) {
        ((Buffer) data).position(index);
        String chunkName = "";
        while (data.hasRemaining()) {
            byte val = data.get();
            if (val == 0) {
                break;
            }
            chunkName += Character.toString((char) val);
        }
        return chunkName;
    }
}
