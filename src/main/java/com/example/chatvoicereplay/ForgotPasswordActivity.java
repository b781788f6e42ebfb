package com.example.chatvoicereplay; public class ForgotPasswordActivity extends androidx.appcompat.app.AppCompatActivity {}
