package com.example.chatvoicereplay; public class FloatingWindowService extends android.app.Service { public android.os.IBinder onBind(android.content.Intent i){return null;} }
