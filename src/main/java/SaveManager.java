/*
 * Stores the canvas's settings as record 1 of the store named storeName and reads them back from
 * it. load gives the canvas the record's bytes, or has it reset its settings when the store is
 * empty. Record-store and I/O errors are dropped, which leaves the settings or the record as they
 * were.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the canvas's settings as the one record of a record store.
 */
final class SaveManager
{
   String storeName;

   private JumperCanvas canvas;

   SaveManager(Main midlet, JumperCanvas canvas)
   {
      this.canvas = canvas;
   }

   void load()
   {
      try
      {
         // With create set to true, a first run gets an empty store and so takes the resetSettings
         // path.
         RecordStore store = RecordStore.openRecordStore(storeName, true);

         if (store.getNumRecords() > 0)
         {
            // Record 1 is the id that addRecord gave the first record of the store, so the record
            // exists whenever the count is above zero.
            canvas.loadSettings(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
         }
         else
         {
            canvas.resetSettings();
         }

         store.closeRecordStore();
      }
      catch (RecordStoreException e) {}
   }

   void save()
   {
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();

         // saveSettings returns the stream it wrote to; flushing it ensures the bytes are all in
         // the array.
         canvas.saveSettings(new DataOutputStream(bytes)).flush();

         RecordStore store = RecordStore.openRecordStore(storeName, true);

         byte[] data = bytes.toByteArray();

         try
         {
            // Overwrites record 1 when it exists, and otherwise adds it; on an empty store that
            // new record gets id 1.
            if (store.getNumRecords() > 0)
            {
               store.setRecord(1, data, 0, data.length);
            }
            else
            {
               store.addRecord(data, 0, data.length);
            }
         }
         finally
         {
            // In finally, so the store is closed even when the write fails.
            store.closeRecordStore();
         }
      }
      catch (RecordStoreException e) {}
      catch (IOException e) {}
   }
}
