package com.minofen.toassistant.tankview;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Загрузчик данных танка
 */
class TankLoader extends Thread {

    /** Идентификатор корпуса */
    private final String hullId;
    /** Идентификатор башни */
    private final String turretId;
    /** Идентификатор окраски */
    private final String coloringId;
    private Tank3DView view;

    /**
     *
     * @param view вью, в которую должен быть помещен загруженный танк
     * @param hullId идентификатор корпуса
     * @param turretId идентификатор башни
     * @param coloringId идентификатор окраски
     */
    TankLoader(Tank3DView view, String hullId, String turretId, String coloringId) {
        this.view = view;
        this.hullId = hullId;
        this.turretId = turretId;
        this.coloringId = coloringId;
    }

    @Override
    public void run() {
        try {
            // Загружаем 3D-модели корпуса и башни
            Parser3DS hullParser = new Parser3DS();
            hullParser.parse(ByteBuffer.wrap(loadFromCache(hullId + "object.3ds")));
            Parser3DS turretParser = new Parser3DS();
            turretParser.parse(ByteBuffer.wrap(loadFromCache(turretId + "object.3ds")));
            // Загружаем текстуры окраски
            byte[] coloring = loadFromCache(coloringId + "image.tnk");
            // Загружаем детализацию и свечение корпуса
            byte[] hullDetails = loadFromCache(hullId + "details.jpg");
            byte[] hullDetailsAlpha = loadFromCache(hullId + "details_alpha.jpg");
            byte[] hullLightmap = loadFromCache(hullId + "lightmap.jpg");
            // Загружаем детализацию и свечение башни
            byte[] turretDetails = loadFromCache(turretId + "details.jpg");
            byte[] turretDetailsAlpha = loadFromCache(turretId + "details_alpha.jpg");
            byte[] turretLightmap = loadFromCache(turretId + "lightmap.jpg");

            // Упаковываем все в один объект
            TankParts tank = new TankParts();
            // Null when no object name starts with these words.
            tank.hull = hullParser.getObjectByName("hull");
            tank.turret = turretParser.getObjectByName("turret");
            tank.coloring = BitmapFactory.decodeByteArray(coloring, 0, coloring.length);
            tank.hullDetails = BitmapFactory.decodeByteArray(hullDetails, 0, hullDetails.length);
            tank.hullAlpha = BitmapFactory.decodeByteArray(hullDetailsAlpha, 0, hullDetailsAlpha.length);
            tank.hullLightmap = BitmapFactory.decodeByteArray(hullLightmap, 0, hullLightmap.length);
            tank.turretDetails = BitmapFactory.decodeByteArray(turretDetails, 0, turretDetails.length);
            tank.turretAlpha = BitmapFactory.decodeByteArray(turretDetailsAlpha, 0, turretDetailsAlpha.length);
            tank.turretLightmap = BitmapFactory.decodeByteArray(turretLightmap, 0, turretLightmap.length);

            // Устанавливаем башню на корпус
            placeTurret(tank.turret, hullParser.getObjectByName("mount"));

            // Отображаем загруженный танк
            view.showTank(tank);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Перемещает башню в соответствии с расположением точки крепления корпуса.
     * @param turret модель башни
     * @param mountPoint точка крепления башни на корпусе
     */
    private void placeTurret(Object3D turret, Object3D mountPoint) {
        if (turret == null || turret.vertices == null || mountPoint == null) {
            return;
        }
        for (int i = 0; i < turret.vertices.length; i += 3) {
            turret.vertices[i] += mountPoint.x;
            turret.vertices[i + 1] += mountPoint.y;
            turret.vertices[i + 2] += mountPoint.z;
        }
    }

    /**
     * Вычитывает все байты из потока ввода.
     * @param is поток ввода
     * @return данные, прочитанные из потока ввода
     * @throws IOException
     */
    private byte[] readBytesFromStream(InputStream is) throws IOException {
        // Reads in 4 KB steps until read returns -1.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = is.read(buffer);
            if (read == -1) {
                return os.toByteArray();
            }
            os.write(buffer, 0, read);
        }
    }

    /**
     * Загружает данные по указанному адресу URL.
     * Если данные сохранены в кэше, то берет их оттуда, иначе скачивает и сохраняет в кэше.
     * @param urlText адрес URL
     * @return данные, дочитанные по адресу URL
     * @throws IOException
     */
    private byte[] loadFromCache(String urlText) throws IOException {
        /* При сохранении файла, заменяем в его имени все точки, двоеточия, слеши на подчеркивание
         так, чтобы он мог быть сохранен в кэше. */

        byte[] data;
        // Example: "a/b.jpg" is stored as "a_b_jpg". A cached file is used as is, with no expiry
        // check. Distinct URLs such as "a.b" and "a:b" map to the same file.
        String fileName = urlText.replaceAll("[\\.:/]", "_");
        File file = new File(view.getContext().getFilesDir(), fileName);
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                data = readBytesFromStream(is);
            }
        } else {
            try (InputStream is = new URL(urlText).openStream()) {
                data = readBytesFromStream(is);
            }
            // Written only after a full download; a failed write deletes the partial file, so a
            // failed download or write leaves no cache file.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
                fos.flush();
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        }
        return data;
    }

}
